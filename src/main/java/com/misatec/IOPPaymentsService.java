/*
 * Contract for a payments backend: check support, purchase, restore and finish transactions,
 * unbind.
 */
package com.misatec;

import android.content.Context;

public interface IOPPaymentsService
{
	boolean checkPaymentsServiceSupported();
	boolean purchase(String productId, String developerPayload);
	boolean restoreTransactions();
	boolean finishTransactions (String[] transactionIds);
	void unbind ();
	void setContext (Context applicationContext);
}
