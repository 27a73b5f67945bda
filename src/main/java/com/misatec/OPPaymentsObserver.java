package com.misatec;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

/**
 * Receives results of billing requests; subclasses pass them on to the app.
 */
public abstract class OPPaymentsObserver
{
	/**
	 * Parameter types for looking up startIntentSender by reflection: an IntentSender, a fill-in
	 * Intent and three int flag values.
	 */
	protected static final Class[] START_INTENT_SENDER_SIG = new Class[] {
        IntentSender.class, Intent.class, int.class, int.class, int.class
    };
	
	/**
     * Indicates whether the Android Market application supports in-app billing.
     */
	public abstract void onBillingSupported(boolean supported);

    /**
     * Called when an asynchronous request to purchase an item completes.
     */
	public abstract void onRequestPurchaseResponse(OPPaymentsConstants.MarketResponseCode responseCode);
    

    /**
     * Called when the purchase state of an item changes from a PURCHASE_STATE_CHANGED broadcast
     * message. Typically, the application will need to update its UI based on this item's new state.
     */
	public abstract void onPurchaseStateChange(String signedData, String signature);    

    /**
     * Called when the result of a RESTORE_TRANSACTIONS request is available.
     */
	public abstract void onRestoreTransactionsResponse(OPPaymentsConstants.MarketResponseCode responseCode);
	
    /**
     * Called when a buy intent has been retrieved from the Android Market service.
     */
	public abstract void onPurchaseIntentAvailable(PendingIntent intent);
	
}
