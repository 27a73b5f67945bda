/*
 * Stand-in for the market's billing service (outside code and a billing service, which are not
 * to be had here). It answers unpaid: billing is supported, a purchase gets a request id and a
 * purchase intent and is then answered RESULT_USER_CANCELED. Only a test's own call to
 * answerNextPurchasePaid makes the next purchase paid: the market then sends IN_APP_NOTIFY, and
 * the purchase information comes back signed in a PURCHASE_STATE_CHANGED broadcast. A purchase
 * with no product id is refused with RESULT_DEVELOPER_ERROR. The host's part registers it for the
 * BIND intent with register().
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IMarketBillingService;
import com.misatec.OPPaymentsConstants;
import com.misatec.OPPaymentsConstants.MarketResponseCode;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketBillingService extends IMarketBillingService.Stub {

    private static boolean payNextPurchase = false;

    private final Context context;
    private final KeyPair keys;
    private long nextRequestId = 0;
    private final Map<String, JSONObject> unconfirmed = new HashMap<String, JSONObject>();
    private final List<JSONObject> purchased = new ArrayList<JSONObject>();

    public MarketBillingService(Context context) throws Exception {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // A new key pair is made for each market, so the signature checks only against this
        // market's public key, not the key the real market signs with for the app.
        keys = generator.generateKeyPair();
    }

    /** Registers a new market for the billing service's BIND intent. */
    public static MarketBillingService register(Application application) throws Exception {
        payNextPurchase = false;
        MarketBillingService market = new MarketBillingService(application);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(OPPaymentsConstants.MARKET_BILLING_SERVICE_BIND_ACTION),
            new ComponentName("com.android.vending", "com.android.vending.billing.MarketBillingService"), market);
        return market;
    }

    /** For a test's own call only: the next purchase is paid. */
    public static void answerNextPurchasePaid() {
        payNextPurchase = true;
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        String method = request.getString(OPPaymentsConstants.BILLING_REQUEST_FIELD_METHOD);
        long requestId = ++nextRequestId;
        Bundle response = new Bundle();
        response.putInt(OPPaymentsConstants.BILLING_RESPONSE_RESPONSE_CODE, MarketResponseCode.RESULT_OK.ordinal());
        response.putLong(OPPaymentsConstants.BILLING_RESPONSE_REQUEST_ID, requestId);
        try {
            if ("REQUEST_PURCHASE".equals(method)) {
                String productId = request.getString(OPPaymentsConstants.BILLING_REQUEST_FIELD_ITEM_ID);
                response.putParcelable(OPPaymentsConstants.BILLING_RESPONSE_PURCHASE_INTENT, PendingIntent.getActivity(context, (int) requestId,
                    new Intent("com.android.vending.billing.PURCHASE").putExtra("ITEM_ID", productId), 0));
                // The result is broadcast at once, while the real market answers a purchase only
                // after the user has gone through the purchase screen that this intent opens.
                if (productId == null || productId.length() == 0) {
                    answer(requestId, MarketResponseCode.RESULT_DEVELOPER_ERROR);
                } else if (payNextPurchase) {
                    payNextPurchase = false;
                    String notificationId = "notification-" + requestId;
                    JSONObject order = new JSONObject()
                        .put("notificationId", notificationId)
                        .put("orderId", "order-" + requestId)
                        .put("packageName", request.getString(OPPaymentsConstants.BILLING_REQUEST_FIELD_PACKAGE_NAME))
                        .put("productId", productId)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", request.getString(OPPaymentsConstants.BILLING_REQUEST_FIELD_DEVELOPER_PAYLOAD, ""));
                    unconfirmed.put(notificationId, order);
                    purchased.add(order);
                    answer(requestId, MarketResponseCode.RESULT_OK);
                    context.sendBroadcast(new Intent(OPPaymentsConstants.ACTION_NOTIFY)
                        .putExtra(OPPaymentsConstants.EXTRA_NOTIFICATION_ID, notificationId));
                } else {
                    answer(requestId, MarketResponseCode.RESULT_USER_CANCELED);
                }
            } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
                List<JSONObject> orders = new ArrayList<JSONObject>();
                for (String id : request.getStringArray(OPPaymentsConstants.BILLING_REQUEST_FIELD_NOTIFY_IDS))
                    if (unconfirmed.containsKey(id))
                        orders.add(unconfirmed.get(id));
                answer(requestId, MarketResponseCode.RESULT_OK);
                sendPurchaseState(request.getLong(OPPaymentsConstants.BILLING_REQUEST_FIELD_NONCE), orders);
            } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
                for (String id : request.getStringArray(OPPaymentsConstants.BILLING_REQUEST_FIELD_NOTIFY_IDS))
                    unconfirmed.remove(id);
                answer(requestId, MarketResponseCode.RESULT_OK);
            } else if ("RESTORE_TRANSACTIONS".equals(method)) {
                answer(requestId, MarketResponseCode.RESULT_OK);
                sendPurchaseState(request.getLong(OPPaymentsConstants.BILLING_REQUEST_FIELD_NONCE), purchased);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return response;
    }

    /** The notification ids of paid orders that are not confirmed yet. */
    public List<String> unconfirmedNotifications() {
        return new ArrayList<String>(unconfirmed.keySet());
    }

    private void answer(long requestId, MarketResponseCode code) {
        context.sendBroadcast(new Intent(OPPaymentsConstants.ACTION_RESPONSE_CODE)
            .putExtra(OPPaymentsConstants.EXTRA_INAPP_REQUEST_ID, requestId)
            .putExtra(OPPaymentsConstants.EXTRA_INAPP_RESPONSE_CODE, code.ordinal()));
    }

    private void sendPurchaseState(long nonce, List<JSONObject> orders) throws Exception {
        String signedData = new JSONObject().put("nonce", nonce).put("orders", new JSONArray(orders)).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(signedData.getBytes("UTF-8"));
        context.sendBroadcast(new Intent(OPPaymentsConstants.ACTION_PURCHASE_STATE_CHANGED)
            .putExtra(OPPaymentsConstants.EXTRA_INAPP_SIGNED_DATA, signedData)
            .putExtra(OPPaymentsConstants.EXTRA_INAPP_SIGNATURE, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)));
    }
}
