package com.misatec;

public class OPPaymentsConstants
{
	/**
	 * Request id used when no real request id is available.
	 */
	public static int BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
	public static String INAPPPAYMENTS_UPDATED_DELAYED = "InAppPaymentsDelayed";
	
	public static final String ACTION_CONFIRM_NOTIFICATION = "com.misatec.payments.CONFIRM_NOTIFICATION";
    public static final String ACTION_GET_PURCHASE_INFORMATION = "com.misatec.payments.GET_PURCHASE_INFORMATION";
    public static final String ACTION_RESTORE_TRANSACTIONS = "com.misatec.payments.RESTORE_TRANSACTIONS";
	   
    public static final String MARKET_BILLING_SERVICE_BIND_ACTION =
            "com.android.vending.billing.MarketBillingService.BIND";

    /**
     * Action for the Market {@link BroadcastReceiver} which receives purchase state changes from Market
     * services.
     */
    public static final String ACTION_PURCHASE_STATE_CHANGED =
            "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";

    public static final String BILLING_REQUEST_FIELD_API_VERSION = "API_VERSION";
    public static final String BILLING_REQUEST_FIELD_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String BILLING_REQUEST_FIELD_METHOD = "BILLING_REQUEST";
    public static final String BILLING_REQUEST_FIELD_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String BILLING_REQUEST_FIELD_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_FIELD_NOTIFY_IDS = "NOTIFY_IDS";
    public static final String BILLING_REQUEST_FIELD_NONCE = "NONCE";

    public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
    public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * These are the names of the extras that are passed in an intent from Market to this application.
     */
    public static final String EXTRA_INAPP_SIGNED_DATA = "inapp_signed_data";
    public static final String EXTRA_INAPP_SIGNATURE = "inapp_signature";
    public static final String EXTRA_INAPP_REQUEST_ID = "request_id";
    public static final String EXTRA_INAPP_RESPONSE_CODE = "response_code";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";
    
	/**
	 * The billing requests the app can send.
	 */
	public enum BillingAction {
		CHECK_BILLING_SUPPORTED,
		REQUEST_PURCHASE,
		CONFIRM_NOTIFICATIONS,
		GET_PURCHASE_INFORMATION,
		RESTORE_TRANSACTIONS
	}    
    
    /**
     * These are the response codes received from Market for different requests.
     */
    public static enum MarketResponseCode 
    {
    	
        /**
         * Market understands and processed the request.
         */
        RESULT_OK,

        /**
         * User has canceled the requested action (for example, a purchase).
         */
        RESULT_USER_CANCELED,

        /**
         * Market cannot process the request at the moment.
         */
        RESULT_SERVICE_UNAVAILABLE,

        /**
         * In-app billing is not available.
         */
        RESULT_BILLING_UNAVAILABLE,

        /**
         * The item being purchased is not available for purchase.
         */
        RESULT_ITEM_UNAVAILABLE,

        /**
         * The application sent an invalid request to Market.
         */
        RESULT_DEVELOPER_ERROR,

        /**
         * An unexpected, unrecoverable error was encountered on the server side.
         */
        RESULT_ERROR;
        
        // Converts from an ordinal value to the MarketResponseCode
        public static MarketResponseCode valueOf(int index){
            // Maps the integer code from the billing service onto this enum by declaration order,
            // so the constants must not be reordered; any out-of-range value becomes RESULT_ERROR,
            // for example 7 or -1.
            MarketResponseCode[] values = MarketResponseCode.values();
            return ((index>=0 && index<values.length) ?
            	values[index] : RESULT_ERROR);
        }
    }
    
    /**
     * These are the possible statuses of an purchase transaction sent by Market.
     */
    public static enum PurchaseState 
    {
        /**
         * The item has been purchased.
         */
        STATE_PURCHASED,

        /**
         * This transaction is being cancelled.
         */
        STATE_CANCELLED,

        /**
         * This transaction has been refunded to the user.
         */
        STATE_REFUNDED, 
        
        /**
         * Transaction status is unknown.
         */
        STATE_UNKNOWN;

        // Converts from an ordinal value to the PurchaseState
        public static PurchaseState valueOf(int index) {
            // Same ordinal mapping for purchase states; unknown values become STATE_UNKNOWN, so
            // that constant must stay last.
            PurchaseState[] values = PurchaseState.values();
            return ((index>=0 && index<values.length) ?
                values[index] : STATE_UNKNOWN);
        }
    }
}
