/*
 * Checks that ItemPurchase gives the same getters, and a store-specific storeCheckData, whatever
 * shape each store code's purchase data has. Also checks that its toString JSON rebuilds an equal
 * object.
 */
package com.yd.mbill.biz;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemPurchaseTest {
    /**
     * Inside this JSON, orderId becomes storeOrderId, and developerPayload becomes the auth key
     * when none is passed in. The constructor's own orderId argument, ORD1, stays the order id.
     */
    static final String GOOGLE_ORIGINAL = "{\"orderId\":\"GPA.1\",\"productId\":\"soli_energy_01\",\"purchaseTime\":5,"
            + "\"purchaseState\":0,\"developerPayload\":\"key1\"}";

    @Test
    public void eachStoresDataGivesTheSameFields() throws Exception {
        // No price appears in the original JSON, so the price reads 0.0.
        ItemPurchase google = new ItemPurchase("google", 1, "ORD1",
                new JSONObject().put("originalJson", GOOGLE_ORIGINAL).put("signature", "sig").toString());
        assertFields(google, "soli_energy_01", 0.0, 5, "0", "key1", "GPA.1");
        // storeCheckData holds the store's orderId, the original JSON as one quoted string, and
        // the signature.
        assertEquals("{\"orderId\":\"GPA.1\",\"originalJson\":" + JSONObject.quote(GOOGLE_ORIGINAL) + ",\"signature\":\"sig\"}",
                google.toJSONObject().getString("storeCheckData"));

        // The product array has two entries, and the getters read the last one, "b" at 200. State
        // comes from code "00" and storeOrderId from txid. With no time field, the time is 0.
        String onestoreData = "{\"count\":2,\"code\":\"00\",\"txid\":\"TX\",\"receipt\":\"R\","
                + "\"product\":[{\"id\":\"a\",\"price\":100},{\"id\":\"b\",\"price\":200}]}";
        ItemPurchase onestore = new ItemPurchase("onestore", 1, "ORD2", onestoreData, "key2");
        assertFields(onestore, "b", 200.0, 0, "00", "key2", "TX");
        assertEquals("{\"txid\":\"TX\",\"receipt\":\"R\"}", onestore.toJSONObject().getString("storeCheckData"));
        // Here the auth key is the fifth constructor argument. Without that argument it is an
        // empty string.
        assertEquals("", new ItemPurchase("onestore", 1, "ORD2", onestoreData).getAuthKey());

        String nstoreOriginal = "{\"productCode\":\"n1\",\"paymentTime\":7,\"purchaseType\":\"P\","
                + "\"developerPayload\":\"key3\",\"paymentSeq\":\"S1\",\"nonce\":\"N\"}";
        // For this store code the auth key comes from developerPayload, so the fifth argument
        // "unused" is ignored. State comes from purchaseType and storeOrderId from paymentSeq.
        ItemPurchase nstore = new ItemPurchase("nstore", 1, "ORD3", new JSONObject().put("originalJson", nstoreOriginal).toString(), "unused");
        assertFields(nstore, "n1", 0.0, 7, "P", "key3", "S1");
        assertEquals("{\"paymentSeq\":\"S1\",\"nonce\":\"N\"}", nstore.toJSONObject().getString("storeCheckData"));
    }

    /**
     * Prices are compared with a delta of 0, so they must match exactly.
     */
    private static void assertFields(ItemPurchase purchase, String productId, double price, long time, String state,
                                     String authKey, String storeOrderId) {
        assertEquals(productId, purchase.getProductId());
        assertEquals(price, purchase.getProductPrice(), 0);
        assertEquals(time, purchase.getPurchaseTime());
        assertEquals(state, purchase.getPurchaseState());
        assertEquals(authKey, purchase.getAuthKey());
        assertEquals(storeOrderId, purchase.getStoreOrderId());
    }

    @Test
    public void itsJsonReadsBackTheSame() throws Exception {
        ItemPurchase google = new ItemPurchase("google", 1, "ORD1",
                new JSONObject().put("originalJson", GOOGLE_ORIGINAL).put("signature", "sig").toString());
        // A price set after construction must survive the trip through toString and the JSON
        // constructor. Equal strings show that nothing else changed either.
        google.setProductPrice(1200);
        ItemPurchase copy = new ItemPurchase(google.toString());
        assertEquals(google.toString(), copy.toString());
        assertEquals("ORD1", copy.getOrderId());
        assertEquals(1200.0, copy.getProductPrice(), 0);

        // A status of 0 with a null order id serialises as status -1 and orderId "".
        ItemPurchase failed = new ItemPurchase("google", 0, null,
                new JSONObject().put("originalJson", "{}").put("signature", "").toString());
        assertEquals(-1, failed.toJSONObject().getInt("status"));
        assertEquals("", failed.toJSONObject().getString("orderId"));
    }
}
