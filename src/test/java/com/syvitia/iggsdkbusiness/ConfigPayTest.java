/*
 * Drives the plug-in's config loading, incident reporting and in-app payment against the
 * GameServer and the billing stub, then checks what reached Unity, what the server stored and the
 * order of the purchase callbacks. Purchase callbacks land as text in one list, so each payment
 * test compares the whole sequence with a single string. The stub's paying flag and its kept
 * purchases are static, so state can carry from one test to the next. After each test the flag is
 * reset, and the last test consumes what it bought.
 */
package com.syvitia.iggsdkbusiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.payment.IabHelper;
import com.google.payment.Purchase;
import com.ixsafen.IGGError;
import com.ixsafen.IGGSDK;
import com.ixsafen.IGGSDKConstant;
import com.ixsafen.PluginTest;
import com.syvitia.sdk.incident.IGGIncident;
import com.syvitia.sdk.payment.IGGGameItem;
import com.syvitia.sdk.payment.IGGPayment;
import com.syvitia.sdk.payment.IGGPaymentGateway;
import com.syvitia.sdk.payment.IGGPaymentPayload;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import gameserver.GameServer;
import host.UnityHost;

public class ConfigPayTest extends PluginTest {

    /**
     * JUnit makes a new instance for each test, so this starts empty in each one; entries are
     * added in callback order, e.g. "prepared true" then "finished com.syvitia.gems.100".
     */
    private final List<String> paid = new ArrayList<String>();
    private final IGGPayment.IGGPurchaseListener listener = new IGGPayment.IGGPurchaseListener() {
        public void onIGGPurchasePreparingFinished(boolean success, String message) {
            paid.add("prepared " + success);
        }

        public void onIGGPurchaseStartingFinished(boolean success) {
            paid.add("started " + success);
        }

        public void onIGGPurchaseFinished(Purchase purchase) {
            paid.add("finished " + purchase.getSku());
        }

        public void onIGGPurchaseFailed(IGGPayment.IGGPurchaseFailureType type, Purchase purchase) {
            // The purchase is null when the user did not pay, which gives e.g. "failed
            // IAB_PURCHASE null".
            paid.add("failed " + type + " " + (purchase == null ? null : purchase.getSku()));
        }
    };

    @Before
    public void game() {
        // Runs before each test; tests that need an unknown game call InitIggid again with "999"
        // in place of "1051019902" for the rest of that test.
        IGGSDKPlugin.instance().InitIggid("10000001", "1051019902", "Clash of Gangs", "key", false);
    }

    @After
    public void userStopsPaying() {
        // Paying is static in the stub, so without this a test's setPaying(true) would make the
        // next test's purchase flows pay.
        IabHelper.setPaying(false);
    }

    private IGGPayment payment() throws Exception {
        IGGPayment payment = new IGGPayment(UnityHost.activity, "1051019902", "10000001", listener);
        // The billing stub answers through posts to the main thread, so each step is followed by
        // settle() before its callbacks are read.
        UnityHost.settle();
        return payment;
    }

    private void pay(IGGPayment payment, String product) throws Exception {
        payment.pay(product, new IGGPaymentPayload("1051019902", "10000001", product));
        UnityHost.settle();
    }

    @Test
    public void configsLoadAsJsonThenXmlOrFail() throws Exception {
        IGGAppConfigHelper.sharedInstance().LoadGameConfig();
        assertUnityGot("GameMaintanceCallBackSuccessful({\"maintenance\": false, \"message\": \"\", \"min_version\": \"1.0.3\"})");
        IGGAppConfigHelper.sharedInstance().LoadEventConfig();
        assertUnityGot("EventCarnivalCallBackSuccessful(<events><event id=\"carnival\" start=\"2026-12-20\" end=\"2026-12-27\"/></events>)");
        // With "999" the same game config load is expected to fail.
        IGGSDKPlugin.instance().InitIggid("10000001", "999", "Unknown", "key", false);
        IGGAppConfigHelper.sharedInstance().LoadGameConfig();
        assertUnityGot("GameMaintanceCallBackFailed()");
    }

    @Test
    public void incidentIsStoredOrRefused() throws Exception {
        CollectionInformation info = CollectionInformation.sharedInstance();
        // The idc passed in is stored with the record, here as "idc":"BACKUP".
        info.saveIncident(new IGGIncident("Crash", "Closed in battle", "bug"), "1.0.3", IGGSDKConstant.IGGIDC.BACKUP);
        assertUnityGot("collectSuccessfulCallBack(");
        assertTrue(GameServer.records("incidents").contains("\"idc\":\"BACKUP\",\"iggid\":\"10000001\",\"title\":\"Crash\""));
        // Each empty field in turn (the description, the type and the client version) gets its own
        // setValueCallback message.
        info.saveIncident(new IGGIncident("Crash", "", "bug"), "1.0.3", IGGSDKConstant.IGGIDC.MAIN);
        assertUnityGot("setValueCallback(描述不能为空)");
        info.saveIncident(new IGGIncident("Crash", "Closed", ""), "1.0.3", IGGSDKConstant.IGGIDC.MAIN);
        assertUnityGot("setValueCallback(类型不能为空)");
        info.saveIncident(new IGGIncident("Crash", "Closed", "bug"), "", IGGSDKConstant.IGGIDC.MAIN);
        assertUnityGot("setValueCallback(客户端版本号不能为空)");
    }

    @Test
    public void incidentFailsForUnknownGameOrUnreachableServer() throws Exception {
        // With the server stopped, the report ends in collectFailedCallBack; the device call then
        // brings the server back before the unknown-game case.
        GameServer.stop();
        CollectionInformation.sharedInstance().saveIncident(new IGGIncident("Crash", "Closed", "bug"), "1.0.3", IGGSDKConstant.IGGIDC.MAIN);
        assertUnityGot("collectFailedCallBack(出现异常错误)");
        UnityHost.device("server", java.util.Arrays.asList("up"));
        IGGSDKPlugin.instance().InitIggid("10000001", "999", "Unknown", "key", false);
        CollectionInformation.sharedInstance().saveIncident(new IGGIncident("Crash", "Closed", "bug"), "1.0.3", IGGSDKConstant.IGGIDC.MAIN);
        assertUnityGot("collectFailedCallBack(类型不能为空)");
    }

    @Test
    public void itemsLoadAndUnpaidPurchaseFails() throws Exception {
        IGGPayment payment = payment();
        final List<IGGGameItem> items = new ArrayList<IGGGameItem>();
        payment.loadItems(new IGGPayment.PaymentItemsListener() {
            public void onPaymentItemsLoadFinished(IGGError error, List<IGGGameItem> gameItems) {
                items.addAll(gameItems);
            }
        });
        UnityHost.settle();
        // Index 1 is expected to be the 550-gem item; index 0 is bought below without paying.
        assertEquals("com.syvitia.gems.550 550 Gems 4.99", items.get(1).getProductId() + " " + items.get(1).getTitle() + " " + items.get(1).getPrice());
        pay(payment, items.get(0).getProductId());
        // The unpaid flow answers user-canceled with no purchase, so setup succeeds but the
        // payment fails as IAB_PURCHASE with a null sku.
        assertEquals("[prepared true, failed IAB_PURCHASE null]", paid.toString());
    }

    @Test
    public void paidPurchaseIsDeliveredAndConsumed() throws Exception {
        IabHelper.setPaying(true);
        pay(payment(), "com.syvitia.gems.100");
        assertEquals("[prepared true, finished com.syvitia.gems.100]", paid.toString());
        // A second setup reports only "prepared true": the delivered order was consumed, so no
        // leftover is submitted.
        payment();
        assertEquals("[prepared true, finished com.syvitia.gems.100, prepared true]", paid.toString());
    }

    @Test
    public void gatewayFailureKeepsPurchaseForNextPay() throws Exception {
        IabHelper.setPaying(true);
        IGGPayment payment = payment();
        // Stopping the server makes the gateway refuse the paid order, and the store keeps that
        // order.
        GameServer.stop();
        pay(payment, "com.syvitia.gems.100");
        UnityHost.device("server", java.util.Arrays.asList("up"));
        // The second flow is unpaid, yet the kept order is delivered, so the list ends in
        // "finished" rather than "failed IAB_PURCHASE".
        IabHelper.setPaying(false);
        pay(payment, "com.syvitia.gems.100");
        assertEquals("[prepared true, failed IGG_GATEWAY com.syvitia.gems.100, finished com.syvitia.gems.100]", paid.toString());
    }

    @Test
    public void rejectedPurchaseFailsAndIsKept() throws Exception {
        IabHelper.setPaying(true);
        // The "999" id makes the gateway reject the order; the setup with the right id that
        // follows submits the kept order and finishes it.
        IGGPayment payment = new IGGPayment(UnityHost.activity, "999", "10000001", listener);
        UnityHost.settle();
        pay(payment, "com.syvitia.gems.100");
        payment();
        assertEquals("[prepared true, failed IGG_GATEWAY com.syvitia.gems.100, prepared true, finished com.syvitia.gems.100]", paid.toString());
    }

    @Test
    public void leftoverPurchaseIsSubmittedAtSetupAndAFailedQueryLeavesPayOpen() throws Exception {
        IabHelper.setPaying(true);
        IGGPayment payment = payment();
        GameServer.stop();
        pay(payment, "com.syvitia.gems.550");
        UnityHost.device("server", java.util.Arrays.asList("up"));
        IabHelper.setPaying(false);
        // With another key, the stub's query fails signature verification on the kept 550 order
        // and gives "prepared false"; the pay that follows still runs and fails unpaid.
        IGGSDK.sharedInstance().setPaymentKey("another key");
        pay(payment(), "com.syvitia.gems.100");
        // Back on the first key, the setup's query verifies, and the kept 550 order is submitted
        // and finished.
        IGGSDK.sharedInstance().setPaymentKey("YOUR_PLAY_LICENSE_KEY");
        payment();
        assertEquals("[prepared true, failed IGG_GATEWAY com.syvitia.gems.550, prepared false, failed IAB_PURCHASE null, prepared true, finished com.syvitia.gems.550]",
                paid.toString());
    }

    @Test
    public void gatewayTakesAnOrderOnce() throws Exception {
        IabHelper.setPaying(true);
        IabHelper helper = new IabHelper(UnityHost.activity, "key");
        final List<Purchase> bought = new ArrayList<Purchase>();
        helper.launchPurchaseFlow(UnityHost.activity, "com.syvitia.gems.100", 1, (result, purchase) -> bought.add(purchase), "payload");
        UnityHost.settle();
        final List<Boolean> accepted = new ArrayList<Boolean>();
        // Records only whether the gateway took the order; the same order submitted twice gives
        // [true, false].
        IGGPaymentGateway.SubmittalFinishedListener done = (success, took, purchase) -> accepted.add(took);
        new IGGPaymentGateway().submit(bought.get(0), "1051019902", "10000001", done);
        UnityHost.settle();
        new IGGPaymentGateway().submit(bought.get(0), "1051019902", "10000001", done);
        UnityHost.settle();
        assertEquals("[true, false]", accepted.toString());
        // Consuming removes the order from the stub's static store, so it is not left over for
        // later tests.
        helper.consumeAsync(bought.get(0), (purchase, result) -> { });
        UnityHost.settle();
    }
}
