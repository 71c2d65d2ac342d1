/*
 * Tests ServerConnectBiz's requests against the billing server started by UnityHost. For each
 * call, the test registers a canned reply for the path, calls the static request method with a
 * handler and a what code, and waits until the handler has parsed the message's returnValue. The
 * failure codes are 998 for a failed request, 997 for an unreadable reply or one missing the
 * expected fields, and 996 for a reply that is not a JSON object.
 */
package com.yd.mbill.biz;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.pelvoria.cafesoli.UnityHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectBizTest {
    /**
     * Passed into the bill calls, and returned unchanged under "purchase" in their replies.
     */
    static final String PURCHASE = "{\"itemType\":\"inapp\"}";
    UnityHost host;
    final List<JSONObject> replies = new ArrayList<>();
    /**
     * Runs on the main looper, so replies arrive only while that looper is idled, which settle
     * does.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                replies.add(new JSONObject(msg.getData().getString("returnValue")));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
    };

    @Before
    public void startServer() throws Exception {
        host = new UnityHost().startDevice();
        // mServerDomain is static, so every test points it again at the port of its own server.
        ServerConnectBiz.mServerDomain = "http://pay.billing.example:" + host.server.port();
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Idles until at least one reply is collected, then takes the oldest. If nothing arrives
     * within TIMEOUT_MS (20 s), settle throws AssertionError.
     */
    private JSONObject await() throws Exception {
        host.settle(() -> !replies.isEmpty());
        return replies.remove(0);
    }

    private JSONObject serviceInfo(String reply) throws Exception {
        // The reply must be registered before the request is made.
        host.server.reply("/site/service/", 200, reply);
        ServerConnectBiz.getServiceInfo(handler, 1, new RequestParams());
        return await();
    }

    private JSONObject itemOrder(String reply) throws Exception {
        host.server.reply("/androidpay/itemOrder/", 200, reply);
        ServerConnectBiz.setItemOrder(RuntimeEnvironment.getApplication(), handler, 2, new JSONObject());
        return await();
    }

    private JSONObject billCheck(String reply) throws Exception {
        host.server.reply("/androidpay/itemBillCheck/", 200, reply);
        ServerConnectBiz.getItemBillCheck(RuntimeEnvironment.getApplication(), handler, 4, new JSONObject(), new JSONObject(PURCHASE));
        return await();
    }

    @Test
    public void aFailedRequestIs998() throws Exception {
        // An HTTP 500 becomes status 998 with the message "ItemBill Failure", and the purchase is
        // still echoed back.
        host.server.reply("/androidpay/itemBill/", 500, "down");
        ServerConnectBiz.setItemBill(RuntimeEnvironment.getApplication(), handler, 5, new JSONObject(), new JSONObject(PURCHASE));
        JSONObject reply = await();
        assertEquals(998, reply.getInt("status"));
        assertEquals("ItemBill Failure", reply.getString("message"));
        assertEquals(PURCHASE, reply.getJSONObject("purchase").toString());
    }

    @Test
    public void anUnreadableReplyIs997AndOneThatIsNoObject996() throws Exception {
        // Truncated JSON gives 997. So does a valid object with no result, because service info
        // reads its fields from result.
        assertEquals(997, serviceInfo("{\"status\":").getInt("status"));
        assertEquals(997, serviceInfo("{\"status\":200,\"message\":\"OK\"}").getInt("status"));
        // An array gives 996, and appKey is still present as an empty string.
        JSONObject notAnObject = serviceInfo("[1]");
        assertEquals(996, notAnObject.getInt("status"));
        assertEquals("", notAnObject.getString("appKey"));
        // A bare JSON string from the bill check also gives 996.
        assertEquals(996, billCheck("\"OK\"").getInt("status"));
    }

    @Test
    public void serviceInfoAndOrdersReadTheResultObjectButBillCheckReadsTheTop() throws Exception {
        // appKey, svcType and store are copied from the result object.
        JSONObject service = serviceInfo("{\"status\":200,\"message\":\"OK\",\"result\":{\"store\":\"google\",\"svcType\":1,\"appKey\":\"K\"}}");
        assertEquals("K", service.getString("appKey"));
        assertEquals(1, service.getInt("svcType"));
        assertEquals("google", service.getString("store"));

        String order = "\"orderId\":\"ORD1\",\"authKey\":\"A\",\"productId\":\"soli_energy_01\"";
        assertEquals("ORD1", itemOrder("{\"status\":200,\"message\":\"OK\",\"result\":{" + order + "}}").getString("orderId"));
        // The same order fields at the top level, with no result object, give 997.
        assertEquals(997, itemOrder("{\"status\":200,\"message\":\"OK\"," + order + "}").getInt("status"));

        // The bill check reads orderId and authKey from the top level and adds the purchase.
        // Wrapping them in result gives 997 instead.
        JSONObject check = billCheck("{\"status\":200,\"message\":\"OK\",\"orderId\":\"ORD1\",\"authKey\":\"A\"}");
        assertEquals("ORD1", check.getString("orderId"));
        assertEquals("A", check.getString("authKey"));
        assertEquals(PURCHASE, check.getJSONObject("purchase").toString());
        assertEquals(997, billCheck("{\"status\":200,\"message\":\"OK\",\"result\":{\"orderId\":\"ORD1\",\"authKey\":\"A\"}}").getInt("status"));
    }
}
