/*
 * Drives UnityActivity through UnityHost under Robolectric. Each test calls activity entry points
 * (Init, Start, Buy, ProductDetail, ItemQueryInventory) and checks three records: messages seen
 * through unity(...), requests the test billing server received, and what host.play reports as
 * owned. The helpers count a message or request before acting and settle until that count grows,
 * then read the entry at the old count, so an answer left by an earlier call is never mistaken for
 * the new one. Tests set the server's reply for a path with host.server.reply to produce status
 * and service-type cases.
 */
package com.pelvoria.cafesoli;

import static com.pelvoria.cafesoli.UnityHost.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;

import com.yd.mbill.biz.ItemPurchaseDB;
import com.yd.mbill.biz.ServerConnectBiz;
import com.yd.playbilling.GoogleInApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {
    UnityHost host;
    UnityActivity activity;

    @Before
    public void launch() throws Exception {
        host = new UnityHost().startDevice();
        activity = host.launch();
        host.answerPermission(true);
    }

    @After
    public void stop() {
        host.stop();
    }

    private void init() throws Exception {
        // Counting first lets init() run more than once in a test, since it waits for one new
        // /log/connservice request rather than any.
        int connections = requests("POST /log/connservice").size();
        activity.Init("cafesoli", "dev-1", 0);
        host.settle(() -> requests("POST /log/connservice").size() > connections);
    }

    /** Starts user userSn and returns the onInitResult that Unity gets. */
    private JSONObject start(String userSn) throws Exception {
        int answers = unity("onInitResult").size();
        // The second argument packs the user fields, comma-separated;
        // startSendsTheUserAndReportsTheInitResult shows them arriving as socialType, account,
        // level, rating and nickName.
        activity.Start(userSn, "google,abc,5,1200,Soli");
        host.settle(() -> unity("onInitResult").size() > answers);
        return new JSONObject(unity("onInitResult").get(answers));
    }

    private JSONObject buy(String sku) throws Exception {
        int answers = unity("onItemPurchaseFinished").size();
        activity.Buy(sku);
        host.settle(() -> unity("onItemPurchaseFinished").size() > answers);
        return new JSONObject(unity("onItemPurchaseFinished").get(answers));
    }

    /** The requests that reached the billing server, starting with "METHOD path". */
    private List<String> requests(String start) {
        List<String> found = new ArrayList<>();
        // Copied under the list's own monitor, so the scan does not overlap any other block
        // synchronized on it.
        synchronized (host.server.requests) {
            for (String request : host.server.requests) if (request.startsWith(start)) found.add(request);
        }
        return found;
    }

    private JSONObject body(String start) throws Exception {
        List<String> found = requests(start);
        // Uses the most recent matching request, whose JSON body starts at its first '{'; it
        // throws if nothing matched.
        String request = found.get(found.size() - 1);
        return new JSONObject(request.substring(request.indexOf('{')));
    }

    private static String service(int status, int svcType) {
        // Example: service(500, 1) builds a reply with status 500, message "Busy" and svcType 1,
        // which surfaces as "Failed to ServiceInfo Check [500] : Busy".
        return "{\"status\":" + status + ",\"message\":\"Busy\",\"result\":{\"store\":\"google\",\"svcType\":" + svcType
                + ",\"appKey\":\"key\"}}";
    }

    /** Buys sku on Play outside this app, paid, leaving it owned. */
    private void ownOnPlay(String sku, String payload) throws Exception {
        // Goes to host.play directly rather than through activity.Buy. payNextPurchase makes the
        // screen below pay, so the sku ends up owned with payload as its developer payload.
        host.play.payNextPurchase();
        PendingIntent buy = host.play.getBuyIntent(3, activity.getPackageName(), sku, "inapp", payload).getParcelable("BUY_INTENT");
        host.play.purchaseScreen(shadowOf(buy).getSavedIntent());
    }

    private List<String> ownedOnPlay() {
        // The skus Play lists as owned; tests check that it is empty to show a purchase was
        // consumed.
        return host.play.getPurchases(3, activity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    @Test
    public void initBuildsBillingForTheModesServerAndPostsConnService() throws Exception {
        init();
        assertNotNull(UnityActivity.mStoreInApp);
        assertEquals("http://dev-pay.billing.example:" + host.server.port(), ServerConnectBiz.mServerDomain);
        assertEquals("dev-1", body("POST /log/connservice").getString("deviceId"));

        // Modes 1 to 4 map through servers[mode - 1]: 1 to alpha-, 2 to beta-, and 3 and 4 to no
        // prefix. Mode 0 was checked above against the dev- prefix.
        String[] servers = {"alpha-", "beta-", "", ""};
        for (int mode = 1; mode <= 4; mode++) {
            activity.Init("cafesoli", "dev-1", mode);
            // Idling the main looper runs the posted work before mServerDomain is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("http://" + servers[mode - 1] + "pay.billing.example:" + host.server.port(), ServerConnectBiz.mServerDomain);
        }
    }

    @Test
    public void startSendsTheUserAndReportsTheInitResult() throws Exception {
        init();
        JSONObject answer = start("1001");
        assertEquals("google", answer.getString("store"));
        assertEquals(1, answer.getInt("resultCode"));
        // Start makes exactly one service-info request, then posts the user, whose userData field
        // is itself a JSON string; hence the second parse.
        assertEquals(1, requests("GET /site/service/").size());
        JSONObject user = new JSONObject(body("POST /site/userinfo").getString("userData"));
        assertEquals("{\"socialType\":\"google\",\"account\":\"abc\",\"level\":\"5\",\"rating\":\"1200\",\"nickName\":\"Soli\"}",
                user.toString());
        assertEquals("1001", activity.getSharedPreferences("yd_prefs", Context.MODE_PRIVATE).getString("userNo", null));
    }

    @Test
    public void serviceInfoStatusesOtherThanOkFailTheStart() throws Exception {
        init();
        host.server.reply("/site/service/", 200, service(899, 1));
        // Status 899 comes back negated, while 500 becomes -1 with the server's message in
        // resultMsg.
        assertEquals(-899, start("1001").getInt("resultCode"));
        host.server.reply("/site/service/", 200, service(500, 1));
        JSONObject answer = start("1002");
        assertEquals(-1, answer.getInt("resultCode"));
        assertEquals("Failed to ServiceInfo Check [500] : Busy", answer.getString("resultMsg"));
    }

    @Test
    public void productDetailListsPlaysDetailsOfTheFiveEnergies() throws Exception {
        init();
        start("1001");
        JSONArray products = new JSONObject(activity.ProductDetail()).getJSONArray("Product");
        assertEquals(5, products.length());
        // Only the first and last entries are checked by productId; the price is the formatted
        // string Play supplies.
        assertEquals("soli_energy_01", products.getJSONObject(0).getString("productId"));
        assertEquals("₩1,200", products.getJSONObject(0).getString("price"));
        assertEquals("soli_energy_05", products.getJSONObject(4).getString("productId"));
    }

    @Test
    public void unpaidBuyIsReportedCancelledAndItsOrderFailed() throws Exception {
        init();
        start("1001");
        // No payNextPurchase here, so the screen does not pay; the test expects -110 and a failure
        // report to the server.
        JSONObject answer = buy("soli_energy_01");
        assertEquals(-110, answer.getInt("resultCode"));
        host.settle(() -> !requests("POST /androidpay/itemPurchaseFailed/").isEmpty());
        String orderId = body("POST /androidpay/itemPurchaseFailed/").getString("orderId");
        ItemPurchaseDB orders = new ItemPurchaseDB(activity);
        orders.open();
        // The failed order's id, taken from the server request, must not remain in the local order
        // table.
        assertNull(orders.selectData("orderId", orderId));
    }

    @Test
    public void paidBuyIsBilledConsumedAndDelivered() throws Exception {
        init();
        start("1001");
        host.play.payNextPurchase();
        JSONObject answer = buy("soli_energy_02");
        assertEquals(1, answer.getInt("resultCode"));
        assertEquals("Item Buy OK", answer.getString("resultMsg"));
        assertEquals("soli_energy_02", answer.getString("productId"));
        // productPrice arrives as a double, so 3300 is compared with zero tolerance.
        assertEquals(3300.0, answer.getDouble("productPrice"), 0);
        JSONObject bill = body("POST /androidpay/itemBill/");
        assertEquals(bill.getString("orderId"), answer.getString("orderId"));
        assertEquals(bill.getString("authKey"), answer.getString("authKey"));
        assertEquals(bill.getString("storeOrderId"), answer.getString("storeOrderId"));
        // clientReturn is the last request in the chain, so once it appears the whole chain has
        // run.
        host.settle(() -> !requests("POST /log/clientReturn").isEmpty());
        assertEquals(1, requests("POST /androidpay/storeResult/").size());
        List<String> chain = new ArrayList<>(); // each waits for the reply to the one before
        for (String request : host.server.requests) {
            // Each entry starts with "METHOD path", so the second token is the path.
            String path = request.split(" ")[1];
            if (path.matches("/androidpay/item(Order|Bill|Purchase)/|/log/clientReturn")) chain.add(path);
        }
        assertEquals("[/androidpay/itemOrder/, /androidpay/itemBill/, /androidpay/itemPurchase/, /log/clientReturn]", chain.toString());
        // Empty because the delivered item was consumed on Play.
        assertTrue(ownedOnPlay().isEmpty());
    }

    @Test
    public void buyBeforeStartIsNotReady() throws Exception {
        init();
        assertEquals(-800, buy("soli_energy_01").getInt("resultCode"));
    }

    @Test
    public void serviceTypesOtherThanStartRefuseTheBuy() throws Exception {
        // Paired by index: svcType 0, 2 and 3 answer -801, -802 and -803. Each round re-inits and
        // re-starts so the new service reply is fetched.
        int[] svcTypes = {0, 2, 3};
        int[] codes = {-801, -802, -803};
        for (int i = 0; i < svcTypes.length; i++) {
            host.server.reply("/site/service/", 200, service(200, svcTypes[i]));
            init();
            start("1001");
            assertEquals(codes[i], buy("soli_energy_01").getInt("resultCode"));
        }
    }

    @Test
    public void orderStatusesAreReported() throws Exception {
        init();
        start("1001");
        // Paired by index: most statuses come back negated, while 500 maps to -102.
        int[] statuses = {899, 801, 802, 803, 811, 812, 813, 500};
        int[] codes = {-899, -801, -802, -803, -811, -812, -813, -102};
        for (int i = 0; i < statuses.length; i++) {
            host.server.reply("/androidpay/itemOrder/", 200, "{\"status\":" + statuses[i]
                    + ",\"message\":\"No\",\"result\":{\"orderId\":\"\",\"authKey\":\"\",\"productId\":\"\"}}");
            assertEquals(codes[i], buy("soli_energy_01").getInt("resultCode"));
        }
    }

    @Test
    public void aBuyWhileAnotherIsOpenIsRefused() throws Exception {
        init();
        start("1001");
        // The purchase screen is left unanswered so the first Buy stays in progress; settle waits
        // until its intent sender has been started.
        host.answerScreens = false;
        activity.Buy("soli_energy_01");
        host.settle(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        JSONObject sameItem = buy("soli_energy_01");
        assertEquals(-109, sameItem.getInt("resultCode"));
        // The bracketed number goes from 1 to 2 across the two refused buys, one for each sku.
        assertEquals("Buy item exists in progress[1]", sameItem.getString("resultMsg"));
        JSONObject otherItem = buy("soli_energy_02");
        assertEquals(-109, otherItem.getInt("resultCode"));
        assertEquals("Buy item exists in progress[2]", otherItem.getString("resultMsg"));
    }

    @Test
    public void anItemOwnedOnPlayIsRefused() throws Exception {
        init();
        start("1001");
        // The sku is owned before Buy, so the buy is refused as -108.
        ownOnPlay("soli_energy_01", "paid-elsewhere");
        JSONObject answer = buy("soli_energy_01");
        assertEquals(-108, answer.getInt("resultCode"));
        assertEquals("Item Already Owned", answer.getString("resultMsg"));
    }

    @Test
    public void itemQueryInventoryConsumesOwnedItemsAfterTheServersBillCheck() throws Exception {
        init();
        start("1001");
        ownOnPlay("soli_energy_03", "paid-elsewhere");
        activity.ItemQueryInventory();
        // The owned item found by the query is answered through onItemPurchaseFinished after the
        // server's itemBillCheck, with resultCode 2 rather than the 1 of a normal buy.
        host.settle(() -> unity("onItemPurchaseFinished").size() == 1);
        JSONObject consumed = new JSONObject(unity("onItemPurchaseFinished").get(0));
        assertEquals(2, consumed.getInt("resultCode"));
        assertEquals("Item Consume OK", consumed.getString("resultMsg"));
        assertEquals("soli_energy_03", consumed.getString("productId"));
        // The authKey equals the developer payload given to ownOnPlay.
        assertEquals("paid-elsewhere", consumed.getString("authKey"));
        assertEquals("paid-elsewhere", body("POST /androidpay/itemBillCheck/").getString("authKey"));
        assertTrue(ownedOnPlay().isEmpty());

        activity.ItemQueryInventory();
        // With nothing left to consume, the second query answers through onInitResult; the test
        // waits for the third such message and reads it.
        host.settle(() -> unity("onInitResult").size() == 3);
        assertEquals("Success : Consumption target is not exist", new JSONObject(unity("onInitResult").get(2)).getString("resultMsg"));
    }

    @Test
    public void onDestroyDisposesBillingAndTheNextInitBuildsAFreshOne() throws Exception {
        init();
        start("1001");
        GoogleInApp disposed = UnityActivity.mStoreInApp;
        // Runs the activity to onDestroy; afterwards the static store is null and exactly one
        // service connection has been unbound.
        host.controller.pause().stop().destroy();
        assertNull(UnityActivity.mStoreInApp);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());

        activity = host.launch();
        // a purchase screen left open answers the new activity before Unity inits it again
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
        init();
        assertNotNull(UnityActivity.mStoreInApp);
        // Init built a new GoogleInApp rather than reusing the destroyed one.
        assertNotSame(disposed, UnityActivity.mStoreInApp);
    }
}
