package com.almevel.HKBS;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.misatec.ElipsPort;
import com.misatec.IOPPaymentsService;
import com.misatec.OPPaymentsConstants;
import com.misatec.OPPaymentsConstants.BillingAction;
import com.misatec.OPPaymentsConstants.MarketResponseCode;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Billing connection and both request tables are static, so every instance of this service shares
 * them, and a request queued by one instance is run by whichever instance gets connected.
 */
public class OPPaymentsService extends Service implements ServiceConnection, IOPPaymentsService{

    private static IMarketBillingService billingService;
    private static String TAGi = "OPPaymentsService";
	public static boolean DEBUGi = true;
	
	private static LinkedList<OPPaymentsRequest> pendingRequests = new LinkedList<OPPaymentsRequest>();
	private static HashMap<Long, OPPaymentsRequest> sentRequests = new HashMap<Long, OPPaymentsRequest>();

	/**
	 * Returns null, so clients cannot bind; work only arrives through start intents.
	 */
	public IBinder onBind(Intent intent) {return null;}
	
	public void setContext(Context context)
	{
		// attachBaseContext may be called only once per instance, so this must not follow a normal
		// service start that already set the base context.
		attachBaseContext(context);
	}
	
	public void onStart(Intent intent, int startId) {
		handleCommand(intent, startId);
	}
	
	public void onDestroy() {
		super.onDestroy();
		unbind();
	}

	private void handleCommand(Intent intent, int startId) {
		String action = intent.getAction();
		if ("com.misatec.payments.GET_PURCHASE_INFORMATION".equals(action)) {
			String notifyId = intent.getStringExtra("notification_id");
			getPurchaseInformation(startId, new String[] { notifyId });
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			purchaseStateChanged(signedData, signature);
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			// A missing id gives -1, which never matches an entry because only ids >= 0 are put in
			// sentRequests.
			long requestId = intent.getLongExtra("request_id", -1);
			// A missing response code is treated as RESULT_ERROR.
			int responseCodeIndex = intent.getIntExtra("response_code", MarketResponseCode.RESULT_ERROR.ordinal());
			MarketResponseCode responseCode = MarketResponseCode.valueOf(responseCodeIndex);
			checkResponseCode(requestId, responseCode);
		}
	}
	
	//SERVICE INTERFACE METHODS FOR LAUNCHER SIDE
	public boolean checkPaymentsServiceSupported() {
		return new OPPaymentsRequestIsEnabled().runRequest();
	}

	public boolean purchase(String productId, String devPayLoad) {
		return new OPPaymentsRequestPurchase(productId, devPayLoad).runRequest();				
	}

	public boolean restoreTransactions() {
		return new OPPaymentsRequestRestoreTransactions().runRequest();
	}
	
	public boolean finishTransactions(String[] ids) {
		return new OPPaymentsRequestFinishTransactions(ids).runRequest();
	}
	
	private boolean getPurchaseInformation(int startId, String[] notifyIds) {
		return new OPPaymentsRequestGetPurchaseInfos(startId, notifyIds).runRequest();
	}
	
	//SERVICE TO LAUNCHER ACTIVITY RESPONSE METHODS HANDLERS
	private void purchaseStateChanged(String signedData, String signature) {

		if(ElipsPort.getInstance() != null)
		{
			ElipsPort.getInstance().getPaymentsObserver().onPurchaseStateChange(signedData, signature);
		}
		else
		{
			//if elips is dead we launch it
			final Context context = getApplicationContext();
			final Intent installIntent=new Intent(context, Elips.class);
			
			installIntent.setAction("launchIntentAction");
			//From Application context you need to set the task like this
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	        //redirect us to our resuming activity
	        installIntent.putExtra(OPPaymentsConstants.INAPPPAYMENTS_UPDATED_DELAYED, true);
	        installIntent.putExtra("inapp_signature", signature);
	        installIntent.putExtra("inapp_signed_data", signedData);
	        
			// STARTING ACTIVITY FROM APPLICATION CTX
			this.getApplication().startActivity(installIntent);
		}
	}

	/**
	 * Each id gets at most one response code; the entry is removed even when nothing matched, so
	 * later codes for the same id are ignored.
	 */
	private void checkResponseCode(long requestId, MarketResponseCode responseCode) {
		// hand the response code to the request that was sent with this id
		OPPaymentsRequest request = sentRequests.get(requestId);
		if (request != null) {
			request.responseCodeReceived(responseCode);
		}
		sentRequests.remove(requestId);
	}

	//  SERVICE CONNECTION 
	
	public void onServiceConnected(ComponentName name, IBinder service) {
		billingService = IMarketBillingService.Stub.asInterface(service);
		runPendingRequests();
	}

	
	public void onServiceDisconnected(ComponentName name) {
		billingService = null;
	}

	private boolean bindToMarketBillingService() {
		// try to bind to AndroidMarket service
		try
		{
			return bindService(
	                new Intent("com.android.vending.billing.MarketBillingService.BIND"),	this, Context.BIND_AUTO_CREATE);
		}
		catch (SecurityException e)
		{
		   // if anything goes wrong like :
		   // java.lang.SecurityException: Permission Denial: 
		   // Intent { act=com.android.vending.billing.MarketBillingService.BIND } 
		   // not exported from uid xxxx 
		   // means that we failed
			return false;
		}
	}

	/**
	 * Runs queued requests in order and stops at the first one that cannot run, leaving it and
	 * everything after it queued until the next connection.
	 */
	private void runPendingRequests() {
		int maxStartId = -1;
		while (true) {
			OPPaymentsRequest request = pendingRequests.peek();
			if (request == null) {
				break;
			}

			if (request.runIfConnected()) {
				pendingRequests.remove();
				// Only requests built with a real startId count here; the others carry -1, so a
				// batch made only of them never stops the service.
				if (maxStartId < request.getStartId()) {
					maxStartId = request.getStartId();
				}
			} else {
				// Still waiting to connect to MarketBillingService, so can't run
				// the
				// request. Wait until connected to run the request.
				bindToMarketBillingService();
				return;
			}
		}
		if (maxStartId >= 0) {
			// Stops with the highest startId that ran, for example 5 when requests from starts 3
			// and 5 ran. This has no effect if a newer start has arrived.
			stopSelf(maxStartId);
		}
	}

	public void unbind()
	{
		try
		{
			unbindService(this);
		}
		catch (IllegalArgumentException e)
		{
		   // if anything goes wrong like : you cant unbind service from Activity which wasnt binded befor
		   // means that there is nothing to do
			return;
		}		
	}


	//OPEN PLUG REQUESTS INLINED CLASSES
	
	abstract class OPPaymentsRequest {
		protected long requestId;
		private final int startId;

		/**
		 * @param startId
		 *            an identifier for the invocation instance of this service.
		 *            It is used with stopSelf to indicate the invocation
		 *            at which the service was stopped.
		 */
		public OPPaymentsRequest(int startId) {
			this.startId = startId;
		}

		public int getStartId() {
			return startId;
		}

		/**
		 * Every request carries its action by enum name, API version 1 and this package name.
		 */
		protected Bundle makeRequestBundle(BillingAction billingActionName) {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", billingActionName.name());
			request.putInt("API_VERSION", 1);
			request.putString("PACKAGE_NAME", getPackageName());
			return request;
		}

		
		/**
		 * True also means "queued": the request may not have been sent yet, and it is lost if the
		 * connection never comes up.
		 */
		public boolean runRequest() {
			if (runIfConnected()) {
				// Successfully connected to the MarketBillingService. Request running.
				return true;
			}

			// Try to start and bind to the MarketBillingService. Will run request
			// later when bound.
			if (bindToMarketBillingService()) {
				// Will run request after connected to the MarketBillingService.
				pendingRequests.add(this);
				return true;
			}

			// Failed to connect.
			return false;
		}	
		
		/**
		 * Tries to execute the request. If RemoteException is encountered, drops
		 * the billing service connection and returns false.
		 */
		public boolean runIfConnected() {
			if (billingService != null) {
				try {
					requestId = run();
					// Only non-negative ids await a response code; any other id still counts as a
					// successful run.
					if (requestId >= 0) {
						sentRequests.put(requestId, this);
					}
					return true;
				} catch (RemoteException e) {
					e.printStackTrace();
					onRemoteException(e);
				}
			}
			return false;
		}

		/**
		 * Runs the actual request. Implemented in a subclass.
		 * 
		 * @return the request identifier
		 */
		protected abstract long run() throws RemoteException;

		/**
		 * Called when the response code for this request is received.
		 */
		protected void responseCodeReceived(MarketResponseCode responseCode) {
		}

		/**
		 * Dropping the connection makes the next request rebind instead of reusing a dead binder.
		 */
		protected void onRemoteException(RemoteException e) {
			billingService = null;
		}

	}

	/**
	 * Wrapper class that checks if in-app billing is supported.
	 */
	class OPPaymentsRequestIsEnabled extends OPPaymentsRequest {
		public OPPaymentsRequestIsEnabled() {
			super(-1);
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle(BillingAction.CHECK_BILLING_SUPPORTED);
			Bundle response = billingService.sendBillingRequest(request);
			int responseCode = response.getInt("RESPONSE_CODE");
			// The observer gets the result right here, so there is no response code to wait for,
			// and the returned constant marks that.
			boolean result = (responseCode == MarketResponseCode.RESULT_OK.ordinal());
			// ElipsPort.getInstance() is not null-checked here, unlike in responseCodeReceived.
			ElipsPort.getInstance().getPaymentsObserver().onBillingSupported(result);
			return OPPaymentsConstants.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	/**
	 * Wrapper class that sends a REQUEST_PURCHASE billing request to the
	 * MarketBillingService.
	 */
	class OPPaymentsRequestPurchase extends OPPaymentsRequest {
		private String productId;
		private String devPayload;

		public OPPaymentsRequestPurchase(String productId) {
			this(productId, null);
		}

		public OPPaymentsRequestPurchase(String productId, String devPayload) {
			super(-1);
			this.productId = productId;
			this.devPayload = devPayload;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle(BillingAction.REQUEST_PURCHASE);
			request.putString("ITEM_ID", productId);
			if (devPayload != null) {
				request.putString("DEVELOPER_PAYLOAD", devPayload);
			}
			Bundle response = billingService.sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
			// Without a purchase intent the observer is not told, and the request is not kept for
			// a response code.
			if (pendingIntent == null) {
				return OPPaymentsConstants.BILLING_RESPONSE_INVALID_REQUEST_ID;
			} else {
				ElipsPort.getInstance().getPaymentsObserver().onPurchaseIntentAvailable(pendingIntent);
				// The observer gets the intent before the id is returned and recorded.
				return response.getLong("REQUEST_ID", OPPaymentsConstants.BILLING_RESPONSE_INVALID_REQUEST_ID);
			}
		}

		@Override
		protected void responseCodeReceived(MarketResponseCode responseCode) {
			if(ElipsPort.getInstance() != null)
			{
				ElipsPort.getInstance().getPaymentsObserver().onRequestPurchaseResponse(responseCode);			
			}
		}
	}

	/**
	 * Wrapper class that sends a RESTORE_TRANSACTIONS request to the
	 * MarketBillingService.
	 */
	class OPPaymentsRequestRestoreTransactions extends OPPaymentsRequest {
		
		public long nonce;

		public OPPaymentsRequestRestoreTransactions() {
			super(-1);
		}

		@Override
		protected long run() throws RemoteException {
			SecureRandom random = new SecureRandom();
			// A new nonce is drawn on every run and kept in the public field after the request is
			// sent.
			nonce = random.nextLong();

			Bundle request = makeRequestBundle(BillingAction.RESTORE_TRANSACTIONS);
			request.putLong("NONCE", nonce);
			Bundle response = billingService.sendBillingRequest(request);
			return response.getLong("REQUEST_ID", OPPaymentsConstants.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(MarketResponseCode responseCode) {
			if(ElipsPort.getInstance() != null)
			ElipsPort.getInstance().getPaymentsObserver().onRestoreTransactionsResponse(responseCode);
		}
	}

	/**
	 * Wrapper class that sends a GET_PURCHASE_INFORMATION billing request from
	 * the MarketBillingService.
	 */
	class OPPaymentsRequestGetPurchaseInfos extends OPPaymentsRequest {
		public long nonce;
		private String[] ids;

		public OPPaymentsRequestGetPurchaseInfos(int startId, String[] ids) {
			super(startId);
			this.ids = ids;
		}

		@Override
		protected long run() throws RemoteException {
			SecureRandom random = new SecureRandom();
			// A new nonce is drawn on every run, the same as for restore.
			nonce = random.nextLong();

			Bundle request = makeRequestBundle(BillingAction.GET_PURCHASE_INFORMATION);
			request.putLong("NONCE", nonce);
			// The notification ids are sent exactly as given; this request keeps its real startId,
			// so finishing it can stop the service.
			request.putStringArray("NOTIFY_IDS", ids);
			Bundle response = billingService.sendBillingRequest(request);
			return response.getLong("REQUEST_ID", OPPaymentsConstants.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	/**
	 * Wrapper class that confirms a list of notification statuses with the
	 * MarketBillingService.
	 */
	class OPPaymentsRequestFinishTransactions extends OPPaymentsRequest {
		private String[] ids;

		public OPPaymentsRequestFinishTransactions(String[] ids) {
			super(-1);
			this.ids = ids;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle(BillingAction.CONFIRM_NOTIFICATIONS);
			request.putStringArray("NOTIFY_IDS", ids);
			Bundle response = billingService.sendBillingRequest(request);
			return response.getLong("REQUEST_ID", OPPaymentsConstants.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}	
	
}
