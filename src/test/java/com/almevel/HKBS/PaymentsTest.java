/*
 * Runs in-app purchase requests from the port through the payments service to a standin market
 * service and checks what the engine is told. settle() keeps idling and starting each
 * OPPaymentsService that the broadcasts request, so one request can complete its full round trip.
 * Results reach the engine as inappPaymentsUpdatedCallback with the signed data, the signature and
 * the orders rewritten as an object literal, or as inappPaymentsErrorCallback with a number and a
 * code name. The observer is also driven directly to check how response codes and signed data are
 * mapped.
 */
package com.almevel.HKBS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.misatec.ElipsPort;
import com.misatec.OPPaymentsConstants;
import com.misatec.OPPaymentsConstants.MarketResponseCode;
import com.misatec.OPPaymentsObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;
import standin.MarketBillingService;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    private Application application;
    private MarketBillingService market;
    private ElipsPort port;
    private int startId = 0;

    @Before
    public void setUp() throws Exception {
        application = StartedApp.start().get().getApplication();
        // The standin market registers with this application, and the tests then read its state
        // through the returned object.
        market = MarketBillingService.register(application);
        port = ElipsPort.getInstance();
    }

    /** Plays the platform: delivers the broadcasts, then runs each service that they started. */
    private void settle() {
        // Idles before every lookup so broadcasts sent by the previous service run are delivered
        // before the next started service is fetched; it stops only when none is left.
        for (StartedApp.idle(); ; StartedApp.idle()) {
            Intent started = shadowOf(application).getNextStartedService();
            if (started == null)
                return;
            // startId grows with each run because a service is started once per intent here.
            Robolectric.buildService(OPPaymentsService.class, started).create().startCommand(0, ++startId);
        }
    }

    /**
     * Returns the first update call recorded, or null if there is none.
     */
    private String updated() {
        for (String call : Engine.calls)
            if (call.startsWith("inappPaymentsUpdatedCallback("))
                return call;
        return null;
    }

    @Test
    public void billingIsSupported() {
        port.inappPaymentsIsEnabled();
        settle();
        assertTrue(Engine.calls.contains("inappPaymentsEnabledCallback(1)"));
    }

    @Test
    public void unpaidPurchaseEndsCancelledWithEmptyOrders() {
        // The market has not been told to answer this purchase as paid, so the order list comes
        // back null and no error is reported.
        port.inappPaymentsPurchase("gold", "payload");
        settle();
        assertEquals("inappPaymentsUpdatedCallback({orders: null})", updated());
        assertFalse(updated().contains("gold"));
        assertFalse(Engine.received("inappPaymentsErrorCallback"));
    }

    @Test
    public void purchasePaidByTheTestsOwnCallReachesTheEngineSigned() {
        // Only the next purchase is answered as paid; the later "silver" purchase gets null orders
        // again.
        MarketBillingService.answerNextPurchasePaid();
        port.inappPaymentsPurchase("gold", "payload");
        settle();
        String call = updated();
        assertTrue(call, call.startsWith("inappPaymentsUpdatedCallback({signed_data: \"{\"nonce\":"));
        assertTrue(call, call.contains("signature: \""));
        assertTrue(call, call.contains("\", orders: [{notificationId: \"notification-1\", orderId: \"order-1\", packageName: \"com.almevel.HKBS\", productId: \"gold\""));
        assertTrue(call, call.contains("developerPayload: \"payload\"}]})"));

        // Confirming every unconfirmed notification empties the market's list.
        port.inappPaymentsFinishTransactions(market.unconfirmedNotifications().toArray(new String[0]));
        settle();
        assertTrue(market.unconfirmedNotifications().isEmpty());

        Engine.calls.clear();
        port.inappPaymentsPurchase("silver", null);
        settle();
        assertEquals("inappPaymentsUpdatedCallback({orders: null})", updated());
    }

    @Test
    public void restoreAnswersWithTheOrdersMadeSoFar() {
        // With no orders made yet in this test, restore answers with an empty order list.
        port.inappPaymentsRestoreTransactions();
        settle();
        assertTrue(updated(), updated().endsWith("orders: []})"));
        assertFalse(Engine.received("inappPaymentsErrorCallback"));
    }

    @Test
    public void refusedPurchaseReachesTheErrorCallback() {
        // An empty product id is refused with the developer error, code 5.
        port.inappPaymentsPurchase("", null);
        settle();
        assertTrue(Engine.calls.contains("inappPaymentsErrorCallback(5, RESULT_DEVELOPER_ERROR)"));
    }

    @Test
    public void stateChangeStartsTheAppWhenTheEngineIsNotRunning() throws Exception {
        // After the reset the engine is not running, so the state change has to start the Elips
        // activity first.
        Engine.reset();
        String signedData = "{\"nonce\":7,\"orders\":[{\"productId\":\"gold\",\"purchaseState\":0}]}";
        Robolectric.buildService(OPPaymentsService.class, new Intent(OPPaymentsConstants.ACTION_PURCHASE_STATE_CHANGED)
            .putExtra(OPPaymentsConstants.EXTRA_INAPP_SIGNED_DATA, signedData)
            .putExtra(OPPaymentsConstants.EXTRA_INAPP_SIGNATURE, "c2lnbmVk")).create().startCommand(0, 1);
        Intent launch = shadowOf(application).getNextStartedActivity();
        assertEquals(Elips.class.getName(), launch.getComponent().getClassName());

        // The update reaches the engine after create(), once the launched activity is set up.
        Robolectric.buildActivity(Elips.class, launch).setup();
        StartedApp.idle();
        assertTrue(Engine.received("create()"));
        assertEquals("inappPaymentsUpdatedCallback({signed_data: \"" + signedData + "\", signature: \"c2lnbmVk\", "
            + "orders: [{productId: \"gold\", purchaseState: 0}]})", updated());
    }

    @Test
    public void marketCodesMapToTheEnginesErrorCodes() {
        OPPaymentsObserver observer = port.getPaymentsObserver();
        // Codes map in order to 2 through 6; for example RESULT_ITEM_UNAVAILABLE at index 2 gives
        // engine code 4.
        MarketResponseCode[] codes = { MarketResponseCode.RESULT_SERVICE_UNAVAILABLE, MarketResponseCode.RESULT_BILLING_UNAVAILABLE,
            MarketResponseCode.RESULT_ITEM_UNAVAILABLE, MarketResponseCode.RESULT_DEVELOPER_ERROR, MarketResponseCode.RESULT_ERROR };
        for (int i = 0; i < codes.length; i++) {
            observer.onRequestPurchaseResponse(codes[i]);
            assertTrue(Engine.calls.contains("inappPaymentsErrorCallback(" + (i + 2) + ", " + codes[i].name() + ")"));
        }
        Engine.calls.clear();
        // OK responses send nothing to the engine.
        observer.onRestoreTransactionsResponse(MarketResponseCode.RESULT_OK);
        observer.onRequestPurchaseResponse(MarketResponseCode.RESULT_OK);
        assertTrue(Engine.calls.isEmpty());
        // A restore error maps to 6 like a purchase error.
        observer.onRestoreTransactionsResponse(MarketResponseCode.RESULT_ERROR);
        assertTrue(Engine.calls.contains("inappPaymentsErrorCallback(6, RESULT_ERROR)"));
    }

    @Test
    public void signedDataBecomesComplexItems() {
        OPPaymentsObserver observer = port.getPaymentsObserver();
        // Numbers, booleans, strings and arrays keep their values, while a JSON null becomes 0.
        observer.onPurchaseStateChange("{\"orders\":[{\"i\":1,\"d\":2.5,\"b\":true,\"s\":\"x\",\"a\":[1,\"y\"],\"o\":{\"n\":null}}]}", "sig");
        assertTrue(updated(), updated().endsWith("orders: [{i: 1, d: 2.5, b: true, s: \"x\", a: [1, \"y\"], o: {n: 0}}]})"));

        Engine.calls.clear();
        // Signed data without an orders array gives error -1 and no update.
        observer.onPurchaseStateChange("{\"no orders\":1}", "sig");
        assertTrue(Engine.received("inappPaymentsErrorCallback(-1, "));
        assertEquals(null, updated());
        // Null data adds no call, so only the -1 error from just above remains.
        observer.onPurchaseStateChange(null, null);
        assertEquals(1, Engine.calls.size());
    }
}
