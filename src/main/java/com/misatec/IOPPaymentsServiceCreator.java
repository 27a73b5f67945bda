/*
 * Single-method factory interface that supplies an IOPPaymentsService implementation.
 */
package com.misatec;

public interface IOPPaymentsServiceCreator 
{
	IOPPaymentsService createPaymentsService();
}
