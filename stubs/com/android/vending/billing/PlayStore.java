/*
 * Stand-in for the Google Play Store app behind the in-app billing service (Play is not part of
 * this app). It sells soli_energy_01..05, hands out buy intents, keeps the items owned until they
 * are consumed, and signs each purchase with a key pair of its own: publicKey() is the app key
 * that the billing server serves. Its purchase screen (purchaseScreen) answers unpaid, ending
 * cancelled, unless a test's own call to payNextPurchase() marks the next purchase paid.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase data passes from getBuyIntent's screen intent (sku, packageName, developerPayload) into
 * purchaseScreen, which records the item in mOwned under a fresh token. getPurchases lists mOwned,
 * getBuyIntent refuses any sku still in it, and consumePurchase removes an entry by that token.
 * Calls that read or change mOwned are synchronized.
 */
public class PlayStore extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            ERROR = 6, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final KeyPair mKeys;
    private final Map<String, String> mPrices = new LinkedHashMap<>();
    /** sku -> {purchase data, signature, purchase token} of the items owned and not yet consumed */
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();
    private boolean mPayNext = false;
    private int mOrders = 0;
    private int mScreens = 0;

    public PlayStore(Context context) throws GeneralSecurityException {
        mContext = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mKeys = generator.generateKeyPair();
        String[] prices = {"₩1,200", "₩3,300", "₩5,500", "₩11,000", "₩33,000"};
        for (int i = 0; i < prices.length; i++) {
            mPrices.put("soli_energy_0" + (i + 1), prices[i]);
        }
    }

    /** The public half of the signing key, Base64 X.509: the app key. */
    public String publicKey() {
        return Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Marks the next purchase paid. Only a test's own call does this. */
    public synchronized void payNextPurchase() {
        mPayNext = true;
    }

    /** The purchase screen that a buy intent opens, answered as the buyer would. */
    public synchronized Instrumentation.ActivityResult purchaseScreen(Intent screen) throws JSONException, GeneralSecurityException {
        Intent data = new Intent();
        if (!mPayNext) {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        mPayNext = false;
        String sku = screen.getStringExtra("sku");
        JSONObject purchase = new JSONObject();
        purchase.put("orderId", "GPA.0000-" + (++mOrders));
        purchase.put("packageName", screen.getStringExtra("packageName"));
        purchase.put("productId", sku);
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("developerPayload", screen.getStringExtra("developerPayload"));
        String token = UUID.randomUUID().toString();
        purchase.put("purchaseToken", token);
        String json = purchase.toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mKeys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        mOwned.put(sku, new String[]{json, signature, token});
        data.putExtra("RESPONSE_CODE", OK);
        data.putExtra("INAPP_PURCHASE_DATA", json);
        data.putExtra("INAPP_DATA_SIGNATURE", signature);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (mPrices.containsKey(sku)) {
                    // Each detail here carries only productId, type, price and title, whereas
                    // Google Play's SKU details also include fields such as description,
                    // price_amount_micros and price_currency_code.
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                            .put("price", mPrices.get(sku)).put("title", "Energy " + sku.substring(12)).toString());
                }
            }
        } catch (JSONException e) {
            return response(ERROR);
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mPrices.containsKey(sku)) return response(ITEM_UNAVAILABLE);
        if (mOwned.containsKey(sku)) return response(ITEM_ALREADY_OWNED);
        Intent screen = new Intent(ACTION_PURCHASE_SCREEN).putExtra("sku", sku)
                .putExtra("packageName", packageName).putExtra("developerPayload", developerPayload);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, ++mScreens, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The continuation token is ignored and every owned item comes back at once, whereas
        // Google Play can split a long list into pages and return INAPP_CONTINUATION_TOKEN for the
        // next one.
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            skus.add(owned.getKey());
            data.add(owned.getValue()[0]);
            signatures.add(owned.getValue()[1]);
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            if (owned.getValue()[2].equals(purchaseToken)) {
                mOwned.remove(owned.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
