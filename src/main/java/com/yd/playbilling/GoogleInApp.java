/*
 * Connects a game to Google Play in-app billing through IabHelper and to a billing server reached
 * through ServerConnectBiz, and keeps one local ItemPurchaseDB row per order so purchases can be
 * checked and recovered. InAppStart fetches service info, which sets up the helper and queries
 * inventory so that owned items left over from earlier runs get consumed. ItemPurchaseRequest asks
 * the server for an order, launches the store flow, has the server bill the purchase, consumes it
 * and reports the server-confirmed result. Server replies return as messages to mHandler. Results
 * reach one OnInAppResultListener through the shared mResultCode and mResultMsg fields.
 */
package com.yd.playbilling;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Window;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.yd.mbill.biz.ItemPurchase;
import com.yd.mbill.biz.ItemPurchaseDB;
import com.yd.mbill.biz.ServerConnectBiz;
import com.yd.playbilling.util.IabHelper;
import com.yd.playbilling.util.IabResult;
import com.yd.playbilling.util.Inventory;
import com.yd.playbilling.util.Purchase;
import com.yd.playbilling.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-user session state (user, order ids, store key, service type, result) across
 * asynchronous helper and server callbacks, so most methods read fields set by an earlier step
 * rather than their parameters. The host must forward onActivityResult and call dispose when it is
 * destroyed.
 */
public class GoogleInApp {

    /**
     * Compared against mSvcType from the service-info reply. Only SERVICE_TYPE_START lets
     * ItemPurchaseRequest ask for an order; READY, STOP and PAUSE become results -801, -802 and
     * -803.
     */
    final static public int SERVICE_TYPE_READY = 0;
    final static public int SERVICE_TYPE_START = 1;
    final static public int SERVICE_TYPE_STOP = 2;
    final static public int SERVICE_TYPE_PAUSE = 3;
    /**
     * Service modes read by setInAppInit. ZERO, DEV and BETA each put a server-name prefix in
     * front of the domain and force debug logging. LIVE and LIVE_DEBUG use no prefix, and only
     * LIVE_DEBUG keeps debug logging on. Any other value takes the LIVE branch.
     */
    final static public int SERVICE_MODE_ZERO = 0;
    final static public int SERVICE_MODE_DEV = 1;
    final static public int SERVICE_MODE_BETA = 2;
    final static public int SERVICE_MODE_LIVE = 3;
    final static public int SERVICE_MODE_LIVE_DEBUG = 4;
    static final String TAG = "YD-GoogleInApp";
    final static public String TYPE_MANAGED = ""; // Purchase type : in-app item
    final static public String TYPE_UNMANAGED = ""; // Purchase type : in-app item
    final static public String TYPE_SUBSCRIPT = ""; // Purchase type : subscription
    /**
     * Sent with every server request as versionName, and the code as a decimal string under
     * versionCode.
     */
    final static public String BILL_VERSION_NAME = "G.1.3.0";
    final static public int BILL_VERSION_CODE = 11;
    /**
     * InAppStart writes the current user number under PREFS_USERNO into this private preferences
     * file.
     */
    final static public String PREFS_NAME = "yd_prefs";
    final static public String PREFS_USERNO = "userNo";
    final static public String PREFS_DEVICEID = "deviceId";
    /**
     * Passed to launchPurchaseFlow and tested in onActivityResult. Activity results with any other
     * request code are ignored, so both places must use this same value.
     */
    static final int RC_REQUEST = 10001;	// (arbitrary) request code for the purchase flow
    private OnInAppResultListener mInAppResultListener;
    private Activity mActivity;
    private Context mContext;
    /**
     * Overwritten in setInAppInit from the service mode and copied into ServerConnectBiz.isDebug.
     * Besides verbose logging, it decides whether the consume listeners send a setError report on
     * success as well.
     */
    private boolean isDebug = true;
    /**
     * When false, onShowOverlay and onHideOverlay do nothing, so no blocking dialog appears during
     * requests.
     */
    private boolean mIsOverlay = true;
    private String mDeviceId;
    private String mGameCode = "";
    /**
     * Starts at 0, the value of SERVICE_TYPE_READY, until callBackServiceInfo stores the server's
     * svcType.
     */
    private int mSvcType = 0;
    /**
     * mStore and mPublicKey come from the service-info reply. If either is still empty once the
     * helper is ready, ItemPurchaseRequest reports -800 "Service not ready".
     */
    private String mStore = "";
    private String mPublicKey = "";
    private String mProductId = "";
    /**
     * mOrderId is the server order currently in progress. mBefOrderId keeps its previous value, so
     * that onItemPurchaseFinished can put it back after a -109 "in progress" refusal and the
     * pending order is not lost.
     */
    private String mOrderId = "";
    private String mBefOrderId = "";
    /**
     * Empty after setInAppInit and set by InAppStart. It goes into every local DB filter and every
     * server payload, so InAppStart must run before purchases.
     */
    private String mUserSn;
    /**
     * Last result. onInitResult, the three-argument setError and onItemPurchaseFinished's listener
     * call read these fields rather than their own arguments, so each path assigns both fields
     * just before reporting.
     */
    private int mResultCode = 0;
    private String mResultMsg = "";
    /**
     * True during setup and startup consumption, false once a user purchase passes
     * ItemPurchaseRequest's checks. callBackItemPurchase uses it to choose code 1 "Item Buy OK" or
     * code 2 "Item Consume OK". InApp_Init sets it back to true.
     */
    private boolean isInit = true;
    /**
     * Locale.toString() of the default locale, for example "en_US". It is sent with service-info
     * and bill-check requests, and ItemPurchaseRequest refreshes it.
     */
    private String mLocale = "";
    // An AsyncHttpClient Instance
    AsyncHttpClient asyncHttpClient;
    // The helper object
    IabHelper mHelper;
    /**
     * Base URL from setServerDomain. It is also copied into the static
     * ServerConnectBiz.mServerDomain, so the most recently constructed instance decides the server
     * for every request.
     */
    String mServerDomain = "";
    /**
     * Counts successful helper setups. InApp_Init refuses to create another helper once the count
     * exceeds 3.
     */
    int mInitCount = 0;
    private ItemPurchase mItemPurchase;
    private ItemPurchaseDB mItemPurchaseDB;
    /**
     * Created lazily by setOverlay on the first onShowOverlay call and reused after that.
     */
    private Dialog mDlgOverlay = null;
    /**
     * Built at field initialization, so it handles messages on the Looper of the thread that
     * constructs GoogleInApp. ServerConnectBiz posts each reply with a Bundle holding the JSON
     * text under "returnValue", and msg.what picks the callback. Parse errors and exceptions
     * escaping a callback, including the JSONException that callBackItemPurchase may throw, go
     * only to setError, and the listener is not told.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (isDebug) Log.i(TAG, "MBill ServerConn Call handler");

            try {

                Bundle bundle = msg.getData();
                JSONObject returnValue = new JSONObject(bundle.getString("returnValue"));

                if (isDebug) Log.i(TAG, "MBill ServerConn Call handler : " + returnValue.toString());
                switch (msg.what) {
                    case ServerConnectBiz.HANDLER_MESSAGE_SERVICEINFO:
                        callBackServiceInfo(returnValue);
                        break;
                    case ServerConnectBiz.HANDLER_MESSAGE_ITEMORDER:
                        callBackItemOrder(returnValue);
                        break;
                    case ServerConnectBiz.HANDLER_MESSAGE_ITEMPURCHASE:
                        callBackItemPurchase(returnValue);
                        break;
                    case ServerConnectBiz.HANDLER_MESSAGE_ITEMBILLCHECK:
                        callBackItemBillCheck(returnValue);
                        break;
                    case ServerConnectBiz.HANDLER_MESSAGE_ITEMBILL:
                        callBackItemBill(returnValue);
                        break;
                    // Unknown message codes are dropped without any result.
                    default:

                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                setError(Log.getStackTraceString(e));
            }

        }
    };
    // Called when we finish querying the items we own
    IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        // Handles inventory query results, both after setup and after itemQueryInventory. It
        // either reports that nothing is owned or starts consumption for each owned item. Per-item
        // outcomes arrive later through onItemPurchaseFinished.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (isDebug) Log.d(TAG, "MBill Query inventory finished.");

            try {
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    if (isDebug) Log.d(TAG, "MBill Query inventory finished mHelper : null");

                    mResultCode = -9;
                    mResultMsg = "Store Module is null [02]";
                    onInitResult(mResultCode, mResultMsg);

                } else {

                    // Is it a failure?
                    if (result.isFailure()) {
                        if (isDebug) Log.d(TAG, "MBill Query inventory finished isFailure : " + result);

                        mResultCode = -3;
                        mResultMsg = "Failed to query inventory : " + result;
                        onInitResult(mResultCode, mResultMsg);
                        return;
                    }

                    if (isDebug) Log.d(TAG, "MBill Query inventory was successful.");

                    // Only SKUs of type "inapp" are read, so owned subscriptions are never
                    // consumed here.
                    List<String> itemList = inventory.getAllOwnedSkus("inapp");

                    if (!itemList.isEmpty()) {
                        // Init success (code 1) is reported before any consumption starts. Each
                        // item consumed below is reported on its own later, with code 2 because
                        // isInit is still true.
                        mResultCode = 1;
                        mResultMsg = "Success : Consumption target exist";
                        onInitResult(mResultCode, mResultMsg);
                        for (String itemSku : itemList) {
                            if (isDebug) Log.d(TAG, "MBill Query inventory : Consumption targets exist");

                            // query target consumption for items inventory
                            Purchase itemPurchase = inventory.getPurchase(itemSku);
                            // Finds the local order row by game, user and developer payload. The
                            // payload is the authKey that callBackItemOrder stored and sent as the
                            // purchase payload. Column 4 is passed to consumeAsync as the order
                            // id, so the consume listener can find this row again.
                            Object[] data = mItemPurchaseDB.selectData("gameCode='" + mGameCode
                                    + "' AND uuId='" + mUserSn + "' AND authKey='"
                                    + itemPurchase.getDeveloperPayload() + "'");
                            if (data != null) {
                                String orderId = (String) data[4];
                                // When the row does not match this game, product and user, the
                                // item is left owned and nothing is reported for it.
                                if (itemSku != null && verifyDeveloperPayload(itemPurchase)) {
                                    if (isDebug) Log.d(TAG, "MBill Consuming it : " + itemSku);

                                    mHelper.setContext(mContext);
                                    mHelper.consumeAsync(itemPurchase, mConsumeFinishedListener,
                                            orderId);
                                }
                            } else {

                                // no local order data: let the server check the purchase first
                                if (isDebug) Log.d(TAG, "MBill Consuming it else : " + itemSku);

                                // With no local row, the server is asked to check the purchase
                                // from its original JSON and signature. callBackItemBillCheck then
                                // recreates the row and consumes the item.
                                if (itemSku != null) {
                                    if (isDebug) Log.d(TAG, "MBill Consuming it : " + itemSku);

                                    JSONObject jsonParams = new JSONObject();
                                    jsonParams.put("gameCode", mGameCode);
                                    jsonParams.put("uuId", mUserSn);
                                    jsonParams.put("deviceId", mDeviceId);
                                    jsonParams.put("productId", itemPurchase.getSku());
                                    jsonParams.put("authKey", itemPurchase.getDeveloperPayload());
                                    jsonParams.put("locale", mLocale);
                                    jsonParams.put("versionCode", Integer.toString(BILL_VERSION_CODE));
                                    jsonParams.put("versionName", BILL_VERSION_NAME);

                                    JSONObject jsonPurchase = new JSONObject();
                                    jsonPurchase.put("itemType", itemPurchase.getItemType());
                                    jsonPurchase.put("jsonPurchaseInfo",
                                            itemPurchase.getOriginalJson());
                                    jsonPurchase.put("signature", itemPurchase.getSignature());
                                    if (isDebug) Log.d(TAG, "MBill Consuming it jsonPurchase : "
                                            + jsonPurchase.toString());

                                    ServerConnectBiz.getItemBillCheck(mContext, mHandler,
                                            ServerConnectBiz.HANDLER_MESSAGE_ITEMBILLCHECK, jsonParams, jsonPurchase);
                                }
                            }
                        }
                    } else {
                        // Nothing is owned, so no order can be waiting for consumption. Every
                        // local row for this game and user is therefore deleted.
                        mItemPurchaseDB.removeData(mGameCode, "uuId = '" + mUserSn + "'");
                        if (isDebug) Log.d(TAG, "MBill Query inventory : No consumption target ");

                        mResultCode = 1;
                        mResultMsg = "Success : Consumption target is not exist";
                        onInitResult(mResultCode, mResultMsg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Failures here are reported as a purchase result (-903), not as an init result,
                // even when init success was already sent.
                mResultCode = -903;
                mResultMsg = "Unexpected error [03]";
                setError(Log.getStackTraceString(e), mResultCode, mResultMsg);
                onItemPurchaseFinished(mResultCode, mResultMsg, null);
            }

        }
    };
    // Called when a purchase is completed
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Receives the store's answer to launchPurchaseFlow. On success it sends the purchase to
        // the server for billing. The item is consumed only after callBackItemBill accepts it.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (isDebug) Log.d(TAG, "MBill Purchase finished: " + result + ", purchase: " + purchase);

            try {
                // if we were disposed of in the meantime, quit.
                if (mHelper == null) {
                    mResultCode = -9;
                    mResultMsg = "Store Module is null [04]";
                    onInitResult(mResultCode, mResultMsg);

                } else {

                    if (result.isFailure()) {
                        // Failures are classified by substring of the helper's message: "7:Item
                        // Already Owned" gives -108, "-1005:User cancelled" gives -110, and
                        // anything else gives -105. All three codes are in
                        // onItemPurchaseFinished's failure list, so the current order is reported
                        // as failed and its local row is deleted.
                        if (result.getMessage().indexOf("7:Item Already Owned") > -1) {
                            mResultCode = -108;
                            mResultMsg = "Item Already Owned";
                            onItemPurchaseFinished(mResultCode, mResultMsg, null);
                        } else if (result.getMessage().indexOf("-1005:User cancelled") > -1) {
                            mResultCode = -110;
                            mResultMsg = result.getMessage();
                            onItemPurchaseFinished(mResultCode, mResultMsg, null);
                        } else {
                            mResultCode = -105;
                            mResultMsg = "Failed to Item Buy Request : " + result.getMessage();
                            onItemPurchaseFinished(mResultCode, mResultMsg, null);
                        }
                    } else if (!verifyDeveloperPayload(purchase)) {
                        // A payload that does not match its local row (see verifyDeveloperPayload)
                        // is reported as -103 and is not sent for billing.
                        mResultCode = -103;
                        mResultMsg = "verification failed";
                        onItemPurchaseFinished(mResultCode, mResultMsg, null);
                    } else {
                        // Price and currency are derived from the localized price string of the
                        // SKU details. Any failure leaves priceAmount at 0.0 and sends a setError
                        // report.
                        double priceAmount = 0.0;
                        String currencyCode = "";
                        try {
                            mHelper.setContext(mContext);
                            SkuDetails skud = mHelper.getSkuDetails("inapp", purchase.getSku());
                            if (skud != null) {
                                String fPrice = skud.getPrice();
                                if (isDebug) Log.d(TAG, "MBill SKUDetail Price : " + fPrice);

                                fPrice = fPrice.replaceAll("[,]", "");
                                // The regex deletes digit runs with at most one dot, so whatever
                                // is left counts as the currency. For example "₩1,200" becomes
                                // "₩1200" after the comma step, and the currency is "₩".
                                currencyCode = fPrice.replaceAll("[0-9]*\\.?[0-9]*", "");
                                if (isDebug) Log.d(TAG, "MBill SKUDetail Price Currency : "
                                        + currencyCode);

                                fPrice = fPrice.replaceAll("[₩]", "");
                                fPrice = fPrice.replaceAll("[$]", "");
                                fPrice = fPrice.replaceAll("[¥]", "");
                                // The three symbols are removed first. Then any leftover
                                // non-numeric text is found with the same regex and stripped. For
                                // "US$0.99", removing "$" leaves "US0.99", the leftover is "US",
                                // and the result is "0.99", parsed as 0.99.
                                fPrice = fPrice.replaceAll(fPrice.replaceAll("[0-9]*\\.?[0-9]*", ""), "");

                                priceAmount = Double.parseDouble(fPrice);
                                if (isDebug) Log.d(TAG, "MBill SKUDetail Price : " + priceAmount);

                            }
                        } catch (Exception e) {
                            if (isDebug) Log.d(TAG, "MBill SKUDetail Price Exception");
                            e.printStackTrace();
                            setError(Log.getStackTraceString(e) + "\n\n"
                                    + "Method : OnIabPurchaseFinishedListener");
                            priceAmount = 0.0;
                        }

                        // The server order id comes from the local row matched by payload. It
                        // stays empty when no row exists.
                        String orderId = "";
                        Object[] ddata = mItemPurchaseDB.selectData("gameCode='" + mGameCode
                                + "' AND uuId='" + mUserSn + "' AND authKey='"
                                + purchase.getDeveloperPayload() + "'");
                        if (ddata != null) {
                            orderId = (String) ddata[4];
                        }

                        // storeCheckData nests the store order id, original JSON and signature as
                        // a JSON string, so the server can check the store receipt.
                        JSONObject jsonParams = new JSONObject();
                        jsonParams.put("gameCode", mGameCode);
                        jsonParams.put("uuId", mUserSn);
                        jsonParams.put("deviceId", mDeviceId);
                        jsonParams.put("orderId", orderId);
                        jsonParams.put("authKey", purchase.getDeveloperPayload());
                        jsonParams.put("price", priceAmount);
                        jsonParams.put("currency", currencyCode);
                        jsonParams.put("storeOrderId", purchase.getOrderId());
                        jsonParams.put("purchaseTime", purchase.getPurchaseTime());
                        jsonParams.put("versionCode", Integer.toString(BILL_VERSION_CODE));
                        jsonParams.put("versionName", BILL_VERSION_NAME);

                        JSONObject json = new JSONObject();
                        json.put("orderId", purchase.getOrderId());
                        json.put("originalJson", purchase.getOriginalJson());
                        json.put("signature", purchase.getSignature());

                        jsonParams.put("storeCheckData", json.toString());

                        // Uses the same keys that callBackItemBill reads back from the reply's
                        // "purchase" object. The local orderId is included because consumeAsync
                        // later needs it.
                        JSONObject jsonPurchase = new JSONObject();
                        jsonPurchase.put("itemType", purchase.getItemType());
                        jsonPurchase.put("jsonPurchaseInfo", purchase.getOriginalJson());
                        jsonPurchase.put("signature", purchase.getSignature());
                        jsonPurchase.put("orderId", orderId);

                        // The reply arrives as HANDLER_MESSAGE_ITEMBILL and is handled by
                        // callBackItemBill.
                        ServerConnectBiz.setItemBill(mContext, mHandler,
                                ServerConnectBiz.HANDLER_MESSAGE_ITEMBILL, jsonParams, jsonPurchase);

                        if (isDebug) Log.d(TAG, "MBill Purchase successful.");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                mResultCode = -906;
                mResultMsg = "Unexpected error [06]";
                setError(Log.getStackTraceString(e), mResultCode, mResultMsg);
                onItemPurchaseFinished(mResultCode, mResultMsg, null);

            }

        }
    };
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // etcData is the local order id given to consumeAsync. After the store consume, the
        // purchase is sent to the server whether or not the consume succeeded. The result (1 or
        // -1) goes inside the ItemPurchase data, and the server's reply completes the purchase in
        // callBackItemPurchase.
        public void onConsumeFinished(Purchase purchase, IabResult result, String etcData) {
            if (isDebug) Log.d(TAG, "MBill Consumption finished. Purchase: " + purchase
                    + ", result: " + result);

            try {
                if (mHelper == null) {
                    mResultCode = -9;
                    mResultMsg = "Store Module is null [03]";
                    onInitResult(mResultCode, mResultMsg);

                } else {
                    int iResult = -1;

                    if (result.isSuccess()) {
                        iResult = 1;
                        if (isDebug) setError(result.toString() + "\n\n"
                                + "Method : OnConsumeFinishedListener Success" + "\n\n"
                                + "orderId : " + etcData);
                    } else {
                        iResult = -1;
                        setError(result.toString() + "\n\n"
                                + "Method : OnConsumeFinishedListener Failed" + "\n\n"
                                + "orderId : " + etcData);
                    }
                    final String orderId = etcData;
                    if (isDebug) Log.d(TAG, "MBill Consumption finished. orderId: " + orderId);

                    String payLoad = purchase.getDeveloperPayload();
                    if (isDebug) Log.d(TAG, "MBill Consumption finished. payload: " + payLoad);

                    // Both the order id and the developer payload must match a row. If none does,
                    // the result is -104, which onItemPurchaseFinished reports to the server as a
                    // failed order.
                    Object[] data = mItemPurchaseDB.selectData("gameCode='" + mGameCode
                            + "' AND uuId='" + mUserSn + "' AND orderId='" + orderId + "'"
                            + " AND authKey='" + payLoad + "'");
                    if (data != null) {

                        if (isDebug) Log.d(TAG, "MBill OnConsumeFinishedListener SQLite : "
                                + data[1] + ", " + data[3]);
                        JSONObject json2 = new JSONObject();
                        json2.put("originalJson", purchase.getOriginalJson());
                        json2.put("signature", purchase.getSignature());

                        // The purchase record carries the store name from service info, the
                        // consume result, the order id and a JSON string of the store's original
                        // JSON and signature.
                        ItemPurchase itemPurchase = new ItemPurchase(mStore, iResult, orderId, json2.toString());

                        double priceAmount = 0.0;
                        String currencyCode = "";
                        // Parses the price the same way as the purchase listener, and sets the
                        // price on the record. Its error report uses the purchase listener's
                        // method label.
                        try {
                            mHelper.setContext(mContext);

                            SkuDetails skud = mHelper.getSkuDetails("inapp", purchase.getSku());
                            if (skud != null) {
                                String fPrice = skud.getPrice();
                                if (isDebug) Log.d(TAG, "MBill SKUDetail Price : " + fPrice);

                                fPrice = fPrice.replaceAll("[,]", "");
                                currencyCode = fPrice.replaceAll("[0-9]*\\.?[0-9]*", "");
                                if (isDebug) Log.d(TAG, "MBill SKUDetail Price Currency : "
                                        + currencyCode);

                                fPrice = fPrice.replaceAll("[₩]", "");
                                fPrice = fPrice.replaceAll("[$]", "");
                                fPrice = fPrice.replaceAll("[¥]", "");
                                fPrice = fPrice.replaceAll(fPrice.replaceAll("[0-9]*\\.?[0-9]*", ""), "");

                                priceAmount = Double.parseDouble(fPrice);
                                if (isDebug) Log.d(TAG, "MBill SKUDetail Price : " + priceAmount);

                            }
                        } catch (Exception e) {
                            if (isDebug) Log.d(TAG, "MBill SKUDetail Price Exception");
                            e.printStackTrace();
                            setError(Log.getStackTraceString(e) + "\n\n"
                                    + "Method : OnIabPurchaseFinishedListener");
                            priceAmount = 0.0;
                        }

                        itemPurchase.setProductPrice(priceAmount);
                        JSONObject jsonParams = new JSONObject();
                        jsonParams.put("gameCode", mGameCode);
                        jsonParams.put("uuId", mUserSn);
                        jsonParams.put("deviceId", mDeviceId);
                        // purchaseData is the ItemPurchase serialized as a JSON string. The reply
                        // arrives as HANDLER_MESSAGE_ITEMPURCHASE.
                        jsonParams.put("purchaseData", itemPurchase.toJSONObject().toString());
                        jsonParams.put("currency", currencyCode);
                        jsonParams.put("versionCode", Integer.toString(BILL_VERSION_CODE));
                        jsonParams.put("versionName", BILL_VERSION_NAME);

                        ServerConnectBiz.setItemPurchase(mContext, mHandler,
                                ServerConnectBiz.HANDLER_MESSAGE_ITEMPURCHASE, jsonParams);

                    } else {
                        if (isDebug) Log.d(TAG, "MBill OnConsumeFinishedListener SQLite : Data Null");

                        mResultCode = -104;
                        mResultMsg = "Item Local Data is not exist";
                        onItemPurchaseFinished(mResultCode, mResultMsg, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                mResultCode = -904;
                // The failure message includes the helper result's message, so result must be
                // non-null for this report to be built.
                mResultMsg = "Unexpected error [04]\n\n" + "(" + result.getMessage() + ")";
                setError(Log.getStackTraceString(e), mResultCode, mResultMsg);

                onItemPurchaseFinished(mResultCode, mResultMsg, null);
            }
        }
    };
    // Called when consumption of a purchase without full store data (e.g. promo code) is complete
    IabHelper.OnConsumeFinishedListener mPromoConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Used by callBackItemBillCheck when the purchase has an empty developer payload or store
        // order id. Unlike the regular consume listener, it finds the row by order id alone and
        // takes the auth key from the row. It sends price 0.0 and an empty currency without
        // querying SKU details.
        public void onConsumeFinished(Purchase purchase, IabResult result, String etcData) {
            if (isDebug) Log.d(TAG, "MBill PromoConsumption finished. Purchase: " + purchase
                    + ", result: " + result);

            try {
                if (mHelper == null) {
                    mResultCode = -9;
                    mResultMsg = "Store Module is null [03]";
                    onInitResult(mResultCode, mResultMsg);

                } else {
                    int iResult = -1;

                    if (result.isSuccess()) {
                        iResult = 1;
                        if (isDebug) setError(result.toString() + "\n\n"
                                + "Method : OnPromoConsumeFinishedListener Success" + "\n\n"
                                + "orderId : " + etcData);
                    } else {
                        iResult = -1;
                        setError(result.toString() + "\n\n"
                                + "Method : OnPromoConsumeFinishedListener Failed" + "\n\n"
                                + "orderId : " + etcData);
                    }
                    final String orderId = etcData;
                    if (isDebug) Log.d(TAG, "MBill PromoConsumption finished. orderId: " + orderId);

                    Object[] data = mItemPurchaseDB.selectData("gameCode='" + mGameCode
                            + "' AND uuId='" + mUserSn + "' AND orderId='" + orderId + "'");
                    if (data != null) {

                        if (isDebug) Log.d(TAG, "MBill OnPromoConsumeFinishedListener SQLite : "
                                + data[1] + ", " + data[3]);
                        JSONObject json2 = new JSONObject();
                        json2.put("originalJson", purchase.getOriginalJson());
                        json2.put("signature", purchase.getSignature());

                        ItemPurchase itemPurchase = new ItemPurchase(mStore, iResult, orderId, json2.toString());

                        // An empty payload is replaced by the row's column 3, which
                        // callBackItemBillCheck filled with the server's authKey. This lets the
                        // server match the purchase.
                        if (purchase.getDeveloperPayload().isEmpty()) {
                            String payLoad = (String) data[3];
                            itemPurchase.setAuthKey(payLoad);
                        }

                        double priceAmount = 0.0;
                        String currencyCode = "";

                        itemPurchase.setProductPrice(priceAmount);
                        JSONObject jsonParams = new JSONObject();
                        jsonParams.put("gameCode", mGameCode);
                        jsonParams.put("uuId", mUserSn);
                        jsonParams.put("deviceId", mDeviceId);
                        jsonParams.put("purchaseData", itemPurchase.toJSONObject().toString());
                        jsonParams.put("currency", currencyCode);
                        jsonParams.put("versionCode", Integer.toString(BILL_VERSION_CODE));
                        jsonParams.put("versionName", BILL_VERSION_NAME);

                        ServerConnectBiz.setItemPurchase(mContext, mHandler,
                                ServerConnectBiz.HANDLER_MESSAGE_ITEMPURCHASE, jsonParams);

                    } else {
                        if (isDebug) Log.d(TAG, "MBill OnPromoConsumeFinishedListener SQLite : Data Null");

                        mResultCode = -104;
                        mResultMsg = "Item Local Data is not exist";
                        onItemPurchaseFinished(mResultCode, mResultMsg, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                mResultCode = -904;
                mResultMsg = "Unexpected error [04]\n\n" + "(" + result.getMessage() + ")";
                setError(Log.getStackTraceString(e), mResultCode, mResultMsg);
                onItemPurchaseFinished(mResultCode, mResultMsg, null);

            }
        }
    };

    /**
     * Configures the instance, then sends a connection log to "log/connservice" without waiting
     * for a reply. No listener is set yet at this point, so init results only come after
     * setOnInAppResultListener and InAppStart.
     */
    public GoogleInApp(Context context, Activity pActivity, String gameCode, String deviceId,
                       int serviceMode) {

        setInAppInit(context, pActivity, gameCode, deviceId, serviceMode);

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("gameCode", mGameCode);
            jsonParams.put("deviceId", mDeviceId);
            jsonParams.put("versionCode", Integer.toString(BILL_VERSION_CODE));
            jsonParams.put("versionName", BILL_VERSION_NAME);

            ServerConnectBiz.setNoneResultMethod(context, jsonParams, "log/connservice");
        } catch (JSONException e) {
            e.printStackTrace();
            setError(Log.getStackTraceString(e));
        }
    }

    /**
     * Must be set before InAppStart or ItemPurchaseRequest. Results are delivered straight to this
     * listener, and dispose clears it.
     */
    public void setOnInAppResultListener(OnInAppResultListener onInAppResultListener) {
        mInAppResultListener = onInAppResultListener;
    }

    /**
     * Stores the constructor arguments, derives the debug flag and server URL from the service
     * mode, and opens the local purchase DB. mUserSn starts empty so that the first InAppStart
     * always fetches service info for a non-empty user.
     */
    private void setInAppInit(Context context, Activity pActivity, String gameCode,
                              String deviceId, int serviceMode) {
        mContext = context;
        mActivity = pActivity;
        mGameCode = gameCode;
        mDeviceId = deviceId;
        mUserSn = "";

        Log.i(TAG, "MBill SERVICE Ver. : " + BILL_VERSION_NAME);

        Locale sysLocale = Locale.getDefault();
        String sysLanguage = sysLocale.toString();
        mLocale = sysLanguage;

        String svrName = "";

        if (serviceMode == SERVICE_MODE_ZERO) {
            svrName = "dev-";
            isDebug = true;
            Log.i(TAG, "MBill SERVICE MODE : ZERO");
        } else if (serviceMode == SERVICE_MODE_DEV) {
            svrName = "alpha-";
            isDebug = true;
            Log.i(TAG, "MBill SERVICE MODE : DEV");
        } else if (serviceMode == SERVICE_MODE_BETA) {
            svrName = "beta-";
            isDebug = true;
            Log.i(TAG, "MBill SERVICE MODE : BETA");
        } else {
            if (serviceMode == SERVICE_MODE_LIVE_DEBUG) {
                isDebug = true;
            } else {
                isDebug = false;
            }
            Log.i(TAG, "MBill SERVICE MODE : LIVE");
        }

        // ServerConnectBiz keeps the domain and debug flag in static fields, so they apply to all
        // of its later requests.
        mServerDomain = setServerDomain(context, svrName);
        ServerConnectBiz.mServerDomain = mServerDomain;
        ServerConnectBiz.isDebug = isDebug;

        if (isDebug) Log.i(TAG, "MBill GameCode : " + gameCode);
        if (isDebug) Log.i(TAG, "MBill DeviceID : " + deviceId);

        asyncHttpClient = new AsyncHttpClient();

        mItemPurchaseDB = new ItemPurchaseDB(context);
        // The DB is opened once per instance, and every later lookup, insert and delete relies on
        // it being open.
        mItemPurchaseDB.open();

        // A null context is reported as -2 through onInitResult.
        if (mContext == null) {
            mResultCode = -2;
            mResultMsg = "Failed to Store Module Setting : Context is null!";

            if (isDebug) Log.d(TAG, mResultMsg);

            onInitResult(mResultCode, mResultMsg);

        }
    }

    private String setServerDomain(Context context, String svrType) {

        String svrDomain = "";

        String defDomain = "pay.billing.example";
        String defProtocol = "http://";
        String defPort = "";
        String svrProtocol = "";
        String svrPort = "";
        String svrNation = "KR";
        int svrPortInt = 80;

        try {
            ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appinfo.metaData;
            svrNation = metaData.getString("YD_NATION", "KR");
            svrPortInt = metaData.getInt("YD_PORT", 80);

            if (svrPortInt == 443) {
                svrProtocol = "https://";
                svrPort = "";
            } else if (svrPortInt == 80) {
                svrProtocol = "http://";
                svrPort = "";
            } else {
                svrProtocol = "http://";
                svrPort = ":" + Integer.toString(svrPortInt);
            }

            if (!svrNation.toUpperCase().equals("KR")) {
                svrDomain = svrNation.toLowerCase() + defDomain;
            } else {
                svrDomain = defDomain;
            }
        } catch (PackageManager.NameNotFoundException e) {
            if (isDebug) Log.d(TAG, "MBill setServerDomain NameNotFoundException : " + e.toString());
            svrDomain = defDomain;
            svrProtocol = defProtocol;
            svrPort = defPort;
        } catch (NullPointerException e) {
            if (isDebug) Log.d(TAG, "MBill setServerDomain NullPointerException : " + e.toString());
            svrDomain = defDomain;
            svrProtocol = defProtocol;
            svrPort = defPort;
        }

        svrDomain = svrProtocol + svrType + svrDomain + svrPort;
        if (isDebug) Log.d(TAG, "MBill setServerDomain : " + svrDomain);

        return svrDomain;

    }

    /**
     * Decides whether the transparent blocking dialog is shown during requests. It is checked each
     * time the dialog is shown or hidden.
     */
    public void setOverlay(boolean isOverlay) {
        mIsOverlay = isOverlay;
    }

    /**
     * Last product id that passed ItemPurchaseRequest's checks and reached the order step.
     */
    public String getProductId() {
        return mProductId;
    }

    /**
     * Disposes of the helper and the listener. Call this when the owner is destroyed.
     */
    public void dispose() {
        if (isDebug) Log.d(TAG, "MBill dispose");

        // very important:
        if (mHelper != null) {

            // Releases the helper once its current asynchronous operation ends. Because mHelper is
            // null afterward, callbacks that arrive later take their "Store Module is null"
            // branches.
            mHelper.disposeWhenFinished();

            mHelper = null;
        }

        if (mInAppResultListener != null) {
            mInAppResultListener = null;
        }

        onHideOverlay();

    }

    /**
     * Service info, and with it helper setup, is requested only when the user differs from the
     * current one. Calling again for the same user only resends the user info log and the
     * preferences write. userData must be non-null, because its toString() is sent.
     */
    public void InAppStart(String pUserSn, JSONObject userData) {

        if (isDebug) Log.d(TAG, "MBill InAppStart");

        if (!mUserSn.equals(pUserSn)) {
            mUserSn = pUserSn;

            RequestParams params = new RequestParams();
            params.put("gameCode", mGameCode);
            params.put("versionCode", Integer.toString(BILL_VERSION_CODE));
            params.put("versionName", BILL_VERSION_NAME);
            params.put("locale", mLocale);
            params.put("uuId", pUserSn);
            params.put("deviceId", mDeviceId);
            ServerConnectBiz.getServiceInfo(mHandler, ServerConnectBiz.HANDLER_MESSAGE_SERVICEINFO, params);
        }

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("gameCode", mGameCode);
            jsonParams.put("uuId", mUserSn);
            jsonParams.put("deviceId", mDeviceId);
            jsonParams.put("userData", userData.toString());
            jsonParams.put("deviceModel", android.os.Build.MODEL);
            jsonParams.put("deviceOs", android.os.Build.VERSION.RELEASE);
            jsonParams.put("versionCode", Integer.toString(BILL_VERSION_CODE));
            jsonParams.put("versionName", BILL_VERSION_NAME);

            // User and device info is sent to "site/userinfo" without waiting for a reply, on
            // every call.
            ServerConnectBiz.setNoneResultMethod(mContext, jsonParams, "site/userinfo");
        } catch (JSONException e) {
            e.printStackTrace();
            setError(Log.getStackTraceString(e));
        }

        SharedPreferences preferences = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFS_USERNO, mUserSn);
        // commit() writes synchronously, so the user number is stored before this method returns.
        editor.commit();
        if (isDebug) Log.d(TAG, "MBill InAppStart SharedPreferences. UserSn: " + mUserSn);
    }

    /**
     * Status 200 stores the store name, public key and service type, then sets up the helper if
     * needed. 899 gives -899 and any other status gives -1, both through onInitResult. A malformed
     * reply is only sent to setError.
     */
    private void callBackServiceInfo(JSONObject returnValue) {
        if (isDebug) Log.d(TAG, "MBill callBackServiceInfo");

        try {
            int status = returnValue.getInt("status");
            String message = returnValue.getString("message");

            if (status == 200) {
                mStore = returnValue.getString("store");
                mPublicKey = returnValue.getString("appKey");
                mSvcType = returnValue.getInt("svcType");

                InApp_Init();

            } else if (status == 899) {
                mResultCode = -899;
                mResultMsg = "System Under Construction";
                onInitResult(mResultCode, mResultMsg);
            } else {
                mResultCode = -1;
                mResultMsg = "Failed to ServiceInfo Check [" + status + "] : " + message;
                onInitResult(mResultCode, mResultMsg);
            }

        } catch (Exception e) {
            e.printStackTrace();
            setError(Log.getStackTraceString(e));
        }

    }

    // initializes only when the helper is missing or not ready
    private void InApp_Init() {
        // An existing helper that is set up and service-checked is kept, so repeated service-info
        // replies do not start a second setup.
        if (mHelper == null || !mHelper.getSetupDone() || !mHelper.getServiceChecked()) {

            InApp_Init("", "");

        }
    }

    /**
     * Creates a new IabHelper with the current public key and starts asynchronous setup. When
     * setup succeeds it queries inventory and, for operation "purchase", retries the purchase
     * request for operationValue. Setup failures give -2, and a helper disposed during setup gives
     * -9.
     */
    private void InApp_Init(final String operation, final String operationValue) {

        isInit = true;

        try {
            // The counter rises only on successful setup. Calls at counts 1 to 3 proceed with a
            // re-init report, and at count 4 or more the result is -2 and no helper is created. So
            // at most four setups ever succeed per instance.
            if (mInitCount > 0 && mInitCount < 4) {
                setError("IAB helper ReInit !!! [" + mInitCount + "] : operation(" + operation
                        + "), operationValue(" + operationValue + ")");
            } else if (mInitCount > 3) {
                mResultCode = -2;
                mResultMsg = "Failed to Store Module Setting : IAB helper Init() Count Error!";

                if (isDebug) Log.d(TAG, mResultMsg);

                onInitResult(mResultCode, mResultMsg);
                return;
            }

            // Create the helper, passing it our context and the public key
            // of our application.
            if (isDebug) Log.d(TAG, "MBill Creating IAB helper.");

            // The public key comes from service info. Without it the key is the initial empty
            // string.
            mHelper = new IabHelper(mContext, mPublicKey);

            // enable debug logging (for a production application, you
            // should set this to false).
            mHelper.enableDebugLogging(isDebug);

            // Start setup. This is asynchronous and the
            // specified listener
            // will be called once setup completes.
            if (isDebug) Log.d(TAG, "MBill Starting setup.");
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (isDebug) Log.d(TAG, "MBill Setup finished.");

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        mResultCode = -2;
                        mResultMsg = "Failed to Store Module Setting : " + result.getMessage();
                        if (isDebug) Log.d(TAG, "Failed to Store Module Setting : " + result);

                        onInitResult(mResultCode, mResultMsg);
                    } else {
                        // Have we been disposed of in the
                        // meantime? If so, quit.
                        if (mHelper == null) {
                            mResultCode = -9;
                            mResultMsg = "Store Module is null [01]";
                            onInitResult(mResultCode, mResultMsg);
                        } else {

                            // IAB is fully set up. Now, let's get an
                            // inventory of stuff we own.
                            if (isDebug) Log.d(TAG, "MBill Setup successful. Querying inventory.");
                            try {
                                // An inventory query already running gives -8 through
                                // onInitResult. The purchase retry below still happens.
                                mHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                                mResultCode = -8;
                                mResultMsg = "Store Initialize Error";
                                setError(Log.getStackTraceString(e), mResultCode, mResultMsg);

                                onInitResult(mResultCode, mResultMsg);

                            }

                            // ItemPurchaseRequest passes the same "purchase" literal, so a
                            // purchase that forced this re-init is repeated once setup succeeds.
                            if (operation == "purchase") {
                                ItemPurchaseRequest(operationValue);
                            }

                            mInitCount++;

                        }
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            mResultCode = -8;
            mResultMsg = "Store Initialize Error";
            setError(Log.getStackTraceString(e), mResultCode, mResultMsg);

            onInitResult(mResultCode, mResultMsg);
        }

    }

    /**
     * The overlay is shown first, and every result path hides it. The checks run in this order: a
     * missing or unready helper triggers a re-init that retries this request, a missing key or
     * store gives -800, and otherwise mSvcType decides. Only SERVICE_TYPE_START continues to an
     * order request.
     */
    @SuppressLint("NewApi")
    public void ItemPurchaseRequest(String productId) {

        if (isDebug) Log.d(TAG, "MBill ItemPurchaseRequest : " + productId);

        onShowOverlay();

        if (mHelper == null || !mHelper.getSetupDone()) {

            if (isDebug) Log.d(TAG, "MBill IAB helper ReInit(1) !!! : " + productId);

            InApp_Init("purchase", productId);
        } else if (!mHelper.getContextChecked()) {

            if (isDebug) Log.d(TAG, "MBill IAB helper ReInit(2) !!! : " + productId);

            InApp_Init("purchase", productId);
        } else if (!mHelper.getServiceChecked()) {

            if (isDebug) Log.d(TAG, "MBill IAB helper ReInit(3) !!! : " + productId);

            InApp_Init("purchase", productId);
        } else if (mPublicKey == null || mStore == null || (mPublicKey != null && mPublicKey.isEmpty())
                || (mStore != null && mStore.isEmpty())) {
            mResultCode = -800;
            mResultMsg = "Service not ready";
            onItemPurchaseFinished(mResultCode, mResultMsg, null);

        } else if (mSvcType == SERVICE_TYPE_START) {

            isInit = false;
            mProductId = productId;

            // A row for this user and product with billFlag 0 means an earlier purchase has not
            // been billed yet, so -109 is reported. For example, with mOrderId "X": mBefOrderId
            // becomes "X" and mOrderId becomes "". onItemPurchaseFinished then finds an empty
            // order id, skips the failure report and deletion, and restores "X".
            if (mItemPurchaseDB.checkData(mGameCode, "uuId='" + mUserSn
                    + "' AND productId='" + productId + "'" + " AND " + "billFlag=0")) {
                mBefOrderId = mOrderId;
                mOrderId = "";

                mResultCode = -109;
                mResultMsg = "Buy item exists in progress[1]";

                onItemPurchaseFinished(mResultCode, mResultMsg, null);
                if (isDebug) Log.d(TAG, "MBill ItemPurchaseRequest (" + mResultMsg + ") : "
                        + productId);
            } else {
                // Otherwise any remaining rows for this user and product are deleted before a
                // fresh order is requested.
                mItemPurchaseDB.removeData(mGameCode, "uuId = '" + mUserSn + "' AND productId='"
                        + productId + "'");
                mOrderId = "";

                JSONObject jsonParams = new JSONObject();
                try {
                    jsonParams.put("gameCode", mGameCode);
                    jsonParams.put("uuId", mUserSn);
                    jsonParams.put("deviceId", mDeviceId);
                    jsonParams.put("productId", productId);
                    jsonParams.put("versionCode", Integer.toString(BILL_VERSION_CODE));
                    jsonParams.put("versionName", BILL_VERSION_NAME);

                    Locale sysLocale = Locale.getDefault();
                    String sysLanguage = sysLocale.toString();

                    jsonParams.put("locale", sysLanguage);
                    if (!mLocale.equals(sysLanguage)) mLocale = sysLanguage;

                    // The reply arrives as HANDLER_MESSAGE_ITEMORDER and is handled by
                    // callBackItemOrder.
                    ServerConnectBiz.setItemOrder(mContext, mHandler, ServerConnectBiz.HANDLER_MESSAGE_ITEMORDER, jsonParams);
                } catch (Exception e) {
                    e.printStackTrace();
                    mResultCode = -901;
                    mResultMsg = "Unexpected error [01]";
                    setError(Log.getStackTraceString(e), mResultCode, mResultMsg);

                    onItemPurchaseFinished(mResultCode, mResultMsg, null);
                }
            }

        } else if (mSvcType == SERVICE_TYPE_READY) {
            mResultCode = -801;
            mResultMsg = "Service Ready";
            onItemPurchaseFinished(mResultCode, mResultMsg, null);
        } else if (mSvcType == SERVICE_TYPE_STOP) {
            mResultCode = -802;
            mResultMsg = "Service Stop";
            onItemPurchaseFinished(mResultCode, mResultMsg, null);

        } else if (mSvcType == SERVICE_TYPE_PAUSE) {
            mResultCode = -803;
            mResultMsg = "Service Pause";
            onItemPurchaseFinished(mResultCode, mResultMsg, null);
        } else {
            // unknown service type: report the last result
            onItemPurchaseFinished(mResultCode, mResultMsg, null);
        }
    }

    /**
     * Turns the server's order reply into a store purchase flow. On status 200 the new order
     * becomes mOrderId and a local row {gameCode, productId, authKey, orderId, uuId} is inserted.
     * The authKey is then sent as the developer payload, which later lookups and
     * verifyDeveloperPayload match against.
     */
    private void callBackItemOrder(JSONObject returnValue) {
        if (isDebug) Log.d(TAG, "MBill callBackItemOrder");

        try {
            int status = returnValue.getInt("status");
            String message = returnValue.getString("message");

            if (status == 200) {
                String orderId = returnValue.getString("orderId");
                String authKey = returnValue.getString("authKey");
                String productId = returnValue.getString("productId");

                mBefOrderId = mOrderId;
                mOrderId = orderId;

                Object[] data = mItemPurchaseDB.selectData("orderId", orderId);
                // An order id that already has a local row is refused as -101 "Duplicate Order",
                // and no purchase flow is launched.
                if (data == null) {
                    if (isDebug) Log.d(TAG, "MBill callBackItemOrder insertData");

                    mItemPurchaseDB.insertData(new Object[]{mGameCode, productId, authKey,
                            orderId, mUserSn});

                    // The purchase flow is launched only when a listener is set. Without one, the
                    // row is inserted but nothing else happens.
                    if (mInAppResultListener != null) {
                        if (productId != null && authKey != null) {
                            mHelper.setContext(mContext);
                            mHelper.launchPurchaseFlow(mActivity, productId, RC_REQUEST,
                                    mPurchaseFinishedListener, authKey);
                        } else if (productId == null) {
                            mResultCode = -902;
                            mResultMsg = "Unexpected error [02]";
                            setError("Data is Null callBackItemOrder ProductID", mResultCode,
                                    mResultMsg);
                            onItemPurchaseFinished(mResultCode, mResultMsg, null);

                            mHelper.setFlagEndAsync();
                        } else if (authKey == null) {
                            mResultCode = -902;
                            mResultMsg = "Unexpected error [02]";
                            setError("Data is Null callBackItemOrder Payload", mResultCode,
                                    mResultMsg);
                            onItemPurchaseFinished(mResultCode, mResultMsg, null);

                            mHelper.setFlagEndAsync();
                        }
                    }

                } else {
                    if (isDebug) Log.d(TAG, "MBill callBackItemOrder insertData");

                    mResultCode = -101;
                    mResultMsg = "Duplicate Order";
                    onItemPurchaseFinished(mResultCode, mResultMsg, null);

                }
            } else if (status == 899) {
                mResultCode = -899;
                mResultMsg = "System Under Construction";
                onItemPurchaseFinished(mResultCode, mResultMsg, null);
            } else if (status == 801) {
                mResultCode = -801;
                mResultMsg = "Service Ready";
                onItemPurchaseFinished(mResultCode, mResultMsg, null);
            } else if (status == 802) {
                mResultCode = -802;
                mResultMsg = "Service Stop";
                onItemPurchaseFinished(mResultCode, mResultMsg, null);
            } else if (status == 803) {
                mResultCode = -803;
                mResultMsg = "Service Pause";
                onItemPurchaseFinished(mResultCode, mResultMsg, null);
            } else if (status == 811) {
                mResultCode = -811;
                mResultMsg = "Item Purchase Ready";
                onItemPurchaseFinished(mResultCode, mResultMsg, null);
            } else if (status == 812) {
                mResultCode = -812;
                mResultMsg = "Item Purchase Stop";
                onItemPurchaseFinished(mResultCode, mResultMsg, null);
            } else if (status == 813) {
                mResultCode = -813;
                mResultMsg = "Item Purchase Pause";
                onItemPurchaseFinished(mResultCode, mResultMsg, null);
            } else {
                mResultCode = -102;
                mResultMsg = "Failed to Item Order [" + status + "] : " + message;
                onItemPurchaseFinished(mResultCode, mResultMsg, null);

            }
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
            // The helper throws IllegalStateException when busy or not set up. "Another async
            // operation" becomes -109. For example, with new order "Y" and previous order "X",
            // order "Y" is reported as failed and its row deleted, and then mOrderId goes back to
            // "X".
            if (ie.getMessage().indexOf("another async operation(launchPurchaseFlow)") > -1
                    || ie.getMessage().indexOf("another async operation(consume)") > -1) {

                mResultCode = -109;
                mResultMsg = "Buy item exists in progress[2]";
                setError(Log.getStackTraceString(ie) + "\n\n" + ie.getMessage(), mResultCode,
                        mResultMsg);
                onItemPurchaseFinished(mResultCode, mResultMsg, null);
            } else if (ie.getMessage().indexOf("IAB helper is not set up") > -1) {

                // A helper that is not set up has its async flag cleared and is re-initialized,
                // and the current request is still reported as -902.
                mHelper.setFlagEndAsync();
                InApp_Init();

                mResultCode = -902;
                mResultMsg = "Unexpected error [02]";
                setError(Log.getStackTraceString(ie) + "\n\n" + "IAB helper ReInit !!!",
                        mResultCode, mResultMsg);
                onItemPurchaseFinished(mResultCode, mResultMsg, null);

            } else {
                mResultCode = -902;
                mResultMsg = "Unexpected error [02]";
                setError(Log.getStackTraceString(ie), mResultCode, mResultMsg);
                onItemPurchaseFinished(mResultCode, mResultMsg, null);

                mHelper.setFlagEndAsync();
            }
        } catch (Exception e) {
            e.printStackTrace();
            mResultCode = -902;
            mResultMsg = "Unexpected error [02]";
            setError(Log.getStackTraceString(e), mResultCode, mResultMsg);
            onItemPurchaseFinished(mResultCode, mResultMsg, null);

            mHelper.setFlagEndAsync();

        }
    }

    /**
     * Handles the server's check of an owned item that had no local row. The row is recreated,
     * preferring the store payload over the server's authKey when it is non-empty. The item is
     * consumed with the regular listener only when both payload and store order id are non-empty,
     * and with the promo listener otherwise. A non-200 status gives -107.
     */
    private void callBackItemBillCheck(JSONObject returnValue) {
        if (isDebug) Log.d(TAG, "MBill callBackItemBillCheck");

        try {
            int status = returnValue.getInt("status");
            String message = returnValue.getString("message");

            if (status == 200) {
                String orderId = returnValue.getString("orderId");
                String authKey = returnValue.getString("authKey");
                JSONObject iObject = (JSONObject) returnValue.get("purchase");

                Purchase item = new Purchase(iObject.getString("itemType"),
                        iObject.getString("jsonPurchaseInfo"), iObject.getString("signature"));

                if (!item.getDeveloperPayload().isEmpty()) {
                    authKey = item.getDeveloperPayload();
                }

                mItemPurchaseDB.insertData(new Object[]{mGameCode, item.getSku(), authKey,
                        orderId, mUserSn});

                mHelper.setContext(mContext);

                if (!item.getDeveloperPayload().isEmpty() && !item.getOrderId().isEmpty()) {
                    mHelper.consumeAsync(item, mConsumeFinishedListener, orderId);
                } else {
                    mHelper.consumeAsync(item, mPromoConsumeFinishedListener, orderId);
                }

            } else {
                if (isDebug) Log.d(TAG, "MBill Query inventory : No consumption target ");

                mResultCode = -107;
                mResultMsg = "Consumption target failed server checked [" + status + "] : "
                        + message;
                setError("MBill Query inventory : No consumption target", mResultCode, mResultMsg);

                onItemPurchaseFinished(mResultCode, mResultMsg, null);

            }

        } catch (Exception e) {
            e.printStackTrace();
            mResultCode = -903;
            mResultMsg = "Unexpected error [03-1]";
            setError(Log.getStackTraceString(e), mResultCode, mResultMsg);
            onItemPurchaseFinished(mResultCode, mResultMsg, null);

        }

    }

    /**
     * Verifies the developer payload of a purchase against the locally stored order.
     * Purchases without local order data are accepted.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        if (isDebug) Log.d(TAG, "MBill verifyDeveloperPayload");

        boolean isChecked = false;

        String payload = p.getDeveloperPayload();
        String productId = p.getSku();

        // checked productId & Payload
        Object[] data = mItemPurchaseDB.selectData("authKey", payload);
        if (data != null) {
            if (isDebug) Log.d(TAG,
                    "MBill verifyDeveloperPayload SQLite [gameCode, productId, uuId]  : "
                            + data[1] + ", " + data[2] + ", " + data[6]);

            if (mGameCode.equals(data[1])
                    && productId.equals(data[2])
                    && mUserSn.equals(data[6])) {
                isChecked = true;
            }
        } else {
            isChecked = true;
        }

        return isChecked;
    }

    /**
     * On status 200, the purchase echoed by the server is rebuilt, its row is marked through
     * setBillFlag, and the item is consumed using the order id from the reply. Any other status
     * gives -106. Because -106 is not in onItemPurchaseFinished's failure list, the row is kept
     * and no failure is sent.
     */
    private void callBackItemBill(JSONObject returnValue) {
        if (isDebug) Log.d(TAG, "MBill callBackItemBill");

        try {
            int status = returnValue.getInt("status");
            String message = returnValue.getString("message");

            if (status == 200) {
                JSONObject iObject = (JSONObject) returnValue.get("purchase");

                Purchase item = new Purchase(iObject.getString("itemType"),
                        iObject.getString("jsonPurchaseInfo"), iObject.getString("signature"));

                String orderId = iObject.getString("orderId");

                mItemPurchaseDB.setBillFlag(mGameCode, mUserSn, item.getSku(),
                        item.getDeveloperPayload());

                mHelper.setContext(mContext);
                mHelper.consumeAsync(item, mConsumeFinishedListener, orderId);

            } else {
                mResultCode = -106;
                mResultMsg = "Failed to Item Bill [" + status + "] : " + message;
                onItemPurchaseFinished(mResultCode, mResultMsg, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
            mResultCode = -906;
            mResultMsg = "Unexpected error [06-1]";
            setError(Log.getStackTraceString(e), mResultCode, mResultMsg);
            onItemPurchaseFinished(mResultCode, mResultMsg, null);
        }
    }

    /**
     * Final step of both user purchases and startup consumption. A missing status or message
     * throws JSONException to mHandler, and the listener is not called. Success passes the
     * server's ItemPurchase to the listener. On failure the listener receives null, and any
     * purchaseData is parsed only to choose which row to delete.
     */
    private void callBackItemPurchase(JSONObject returnValue) throws JSONException {

        if (isDebug) Log.d(TAG, "MBill callBackItemPurchase");

        int status = returnValue.getInt("status");
        String message = returnValue.getString("message");

        ItemPurchase iPurchase = null;
        try {
            if (status == 200) {
                iPurchase = new ItemPurchase(returnValue.getString("purchaseData"));
                // isInit picks the wording: false after a user purchase request, true during
                // startup consumption. Failures likewise use -1 for a buy and -2 for a consume.
                if (!isInit) {
                    mResultCode = 1;
                    mResultMsg = "Item Buy OK";
                } else {
                    mResultCode = 2;
                    mResultMsg = "Item Consume OK";
                }

                onItemPurchaseFinished(mResultCode, mResultMsg, iPurchase);

            } else {
                try {
                    if (!returnValue.getString("purchaseData").isEmpty()) {
                        iPurchase = new ItemPurchase(returnValue.getString("purchaseData"));
                    }
                } catch (Exception ie) {
                    // purchase data is optional on failure
                }

                if (!isInit) {
                    mResultCode = -1;
                    mResultMsg = "Failed to Item Buy [" + status + "] : " + message;
                } else {
                    mResultCode = -2;
                    mResultMsg = "Failed to Item Consume [" + status + "] : " + message;
                }

                onItemPurchaseFinished(mResultCode, mResultMsg, null);

            }
        } catch (Exception e) {
            e.printStackTrace();
            mResultCode = -905;
            mResultMsg = "Unexpected error [05]";
            setError(Log.getStackTraceString(e), mResultCode, mResultMsg);
            onItemPurchaseFinished(mResultCode, mResultMsg, null);

        } finally {

            // The finally block deletes the finished order's local row even when the callback
            // threw. It uses the purchase's order id when one was parsed and falls back to
            // mOrderId otherwise.
            if (iPurchase != null) {
                mItemPurchaseDB.removeData(iPurchase.getOrderId());
            } else {
                mItemPurchaseDB.removeData(mOrderId);
            }
        }

    }

    /**
     * The host Activity must forward its results here. Results with RC_REQUEST and a live helper
     * are handled. When the extras carry purchase data and a signature, purchases in state 0 are
     * sent to the server through setStoreResult before the helper processes the result, and any
     * exception from that step is ignored. Returns true only when the helper handled the result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isDebug) Log.d(TAG, "MBill onActivityResult(" + requestCode + "," + resultCode + ","
                + data + ")");

        boolean isResult = false;

        if (requestCode == RC_REQUEST && mHelper != null) {

            if (data != null) {
                try {
                    final String iPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    final String iDataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                    if (iPurchaseData != null && iDataSignature != null) {
                        if (isDebug) Log.d(TAG, "MBill onActivityResult Extra purchaseData : "
                                + iPurchaseData);
                        Purchase purchase = new Purchase("inapp", iPurchaseData,
                                iDataSignature);
                        int purchaseState = purchase.getPurchaseState();

                        if (purchaseState == 0) {
                            JSONObject jsonParams = new JSONObject();
                            jsonParams.put("gameCode", mGameCode);
                            jsonParams.put("uuId", mUserSn);
                            jsonParams.put("deviceId", mDeviceId);
                            jsonParams.put("authKey", purchase.getDeveloperPayload());
                            jsonParams.put("storeOrderId", purchase.getOrderId());
                            jsonParams.put("purchaseTime", purchase.getPurchaseTime());
                            jsonParams.put("versionCode", Integer.toString(BILL_VERSION_CODE));
                            jsonParams.put("versionName", BILL_VERSION_NAME);

                            JSONObject json = new JSONObject();
                            json.put("orderId", purchase.getOrderId());
                            json.put("originalJson", purchase.getOriginalJson());
                            json.put("signature", purchase.getSignature());

                            jsonParams.put("storeCheckData", json.toString());

                            ServerConnectBiz.setStoreResult(mContext, jsonParams);
                        }

                    }
                } catch (Exception e) {

                }
            }

            // Pass on the activity result to the helper for handling
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled by the helper
                isResult = false;

            } else {
                if (isDebug) Log.d(TAG, "MBill onActivityResult handled by IABUtil.");

                isResult = true;
            }
        }

        return isResult;
    }

    /**
     * Passes the store name and the mResultCode and mResultMsg fields (not the arguments) to the
     * listener, then hides the overlay. The listener must be set.
     */
    private void onInitResult(int resultCode, String resultMsg) {
        mInAppResultListener.onInitResult(mStore, mResultCode, mResultMsg);

        onHideOverlay();
    }

    private void onItemPurchaseFinished(int resultCode, String resultMsg,
                                        ItemPurchase itemPurchase) {

        // Codes in this list end the current order as failed. When mOrderId is non-empty, the
        // failure is sent to the server and that row is deleted. Codes outside the list, such as
        // -101, -106, -107 or -800, only reach the listener.
        if ( resultCode == -110 || resultCode == -109 || resultCode == -108
                || resultCode == -105 || resultCode == -104
                || resultCode == -103 || resultCode == -902 || resultCode == -904
                || resultCode == -906) {
            try {
                String resultString = "[" + resultCode + "] " + resultMsg;

                String errOrderId = mOrderId;

                // For -109, the failure targets the order id held before restoring mBefOrderId, so
                // the previously pending order becomes current again (see ItemPurchaseRequest and
                // callBackItemOrder).
                if (resultCode == -109) {
                    mOrderId = mBefOrderId;
                }

                JSONObject jsonParams = new JSONObject();
                jsonParams.put("gameCode", mGameCode);
                jsonParams.put("uuId", mUserSn);
                jsonParams.put("deviceId", mDeviceId);
                jsonParams.put("orderId", errOrderId);
                jsonParams.put("message", resultString);
                jsonParams.put("versionCode", Integer.toString(BILL_VERSION_CODE));
                jsonParams.put("versionName", BILL_VERSION_NAME);

                if (!errOrderId.isEmpty()) {
                    ServerConnectBiz.setItemPurchaseFailed(mContext, jsonParams);

                    mItemPurchaseDB.removeData(mGameCode, "uuId = '" + mUserSn + "' AND orderId='"
                            + errOrderId + "'");
                }

            } catch (Exception e) {
                e.printStackTrace();
                setError(Log.getStackTraceString(e));
            }
        }

        // Receives the result fields. The purchase is non-null only from callBackItemPurchase's
        // success branch.
        mInAppResultListener
                .onItemPurchaseFinished(mResultCode, mResultMsg, itemPurchase);

        // report the delivered item back to the server
        if (itemPurchase != null) {
            // A successful buy (1) or consume (2) is confirmed to "log/clientReturn" with its auth
            // key after the listener returns. A JSONException while building this is ignored.
            if (resultCode == 1 || resultCode == 2) {
                try {
                    JSONObject jsonParams = new JSONObject();
                    jsonParams.put("gameCode", mGameCode);
                    jsonParams.put("uuId", mUserSn);
                    jsonParams.put("deviceId", mDeviceId);
                    jsonParams.put("authKey", itemPurchase.getAuthKey());
                    jsonParams.put("versionCode", Integer.toString(BILL_VERSION_CODE));
                    jsonParams.put("versionName", BILL_VERSION_NAME);

                    ServerConnectBiz.setNoneResultMethod(mContext, jsonParams,
                            "log/clientReturn");
                } catch (JSONException e) {

                }
            }
        }

        onHideOverlay();

    }

    /**
     * Appends the current mResultCode and mResultMsg fields, which every caller sets just before,
     * and ignores errCode and errText.
     */
    private void setError(String errString, int errCode, String errText) {
        setError(errString + "\n\n" + "RESULT : ["
                + mResultCode + "]" + mResultMsg);
    }

    /**
     * Sends an error report with the device model and OS release added as a footer. It is also
     * used for debug traces of successful consumes and re-inits, so not every report is a failure.
     */
    private void setError(String errString) {
        JSONObject jsonParams = new JSONObject();
        try {
            String subString = "\n";

            subString += "-------------------------------------------------" + "\n";
            subString += "MODEL : " + android.os.Build.MODEL + ", VERSION : "
                    + android.os.Build.VERSION.RELEASE + "\n";
            subString += "-------------------------------------------------";

            jsonParams.put("gameCode", mGameCode);
            jsonParams.put("uuId", mUserSn);
            jsonParams.put("deviceId", mDeviceId);
            jsonParams.put("errMessage", errString + subString);
            jsonParams.put("deviceModel", android.os.Build.MODEL);
            jsonParams.put("deviceOs", android.os.Build.VERSION.RELEASE);
            jsonParams.put("versionCode", Integer.toString(BILL_VERSION_CODE));
            jsonParams.put("versionName", BILL_VERSION_NAME);

            ServerConnectBiz.setError(mContext, jsonParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public re-check of owned items. It queries only when the helper is set up and no async
     * operation is running, and otherwise does nothing. Results go through
     * mQueryInventoryFinishedListener, which reports onInitResult again.
     */
    public void itemQueryInventory() {

        if (isDebug) Log.d(TAG, "MBill queryInventory");

        try {
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                mResultCode = -9;
                mResultMsg = "Store Module is null [01]";
                onInitResult(mResultCode, mResultMsg);

            } else {

                // query the inventory of stuff we own.
                if (isDebug) Log.d(TAG, "MBill Setup successful. Querying inventory.");
                if (mHelper != null && mHelper.getSetupDone()
                        && !mHelper.getAsyncInProgressChecked())
                    mHelper.queryInventoryAsync(mQueryInventoryFinishedListener);

            }

        } catch (Exception e) {
            e.printStackTrace();
            mResultCode = -8;
            mResultMsg = "Store Initialize Error in QueryInventory()";
            setError(Log.getStackTraceString(e), mResultCode, mResultMsg);
        }

    }

    // transparent overlay dialog shown while a request is in progress
    private void setOverlay() {
        // Builds a title-less dialog with a transparent background that does not close on outside
        // touches; the second setCanceledOnTouchOutside call replaces the first. If creation
        // fails, the exception is only printed.
        if (mDlgOverlay == null) {
            if (isDebug) Log.d(TAG, "MBill setOverlay()");

            try {
                mDlgOverlay = new Dialog(mContext);
                mDlgOverlay.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDlgOverlay.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                mDlgOverlay.setCanceledOnTouchOutside(true);
                mDlgOverlay.setCanceledOnTouchOutside(false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the Runnable directly on the calling thread rather than posting it, so callers must
     * already be on the UI thread.
     */
    private void onShowOverlay() {
        if (mIsOverlay) {
            final Runnable r = new Runnable() {
                public void run() {
                    setOverlay();
                    if (isDebug) Log.d(TAG, "MBill onShowOverlay()");

                    if (!mDlgOverlay.isShowing()) {
                        mDlgOverlay.show();

                    }
                }
            };
            r.run();
        }

    }

    /**
     * Hides the dialog, keeping it for the next request. It is reached from every result path and
     * from dispose.
     */
    private void onHideOverlay() {
        if (mIsOverlay && mDlgOverlay != null) {
            final Runnable r2 = new Runnable() {
                public void run() {
                    if (isDebug) Log.d(TAG, "MBill onHideOverlay()");

                    if (mDlgOverlay.isShowing()) {
                        mDlgOverlay.hide();

                    }
                }
            };
            r2.run();
        }

    }

    /**
     * Queries SKU details for "inapp" products through the helper on the calling thread and
     * returns each one's JSON object in list order. Returns null when no helper exists.
     */
    public JSONArray getProductDetails(ArrayList<String> productIdList) {

        JSONArray fItemArray = null;

        if (mHelper == null) {
            if (isDebug) Log.d(TAG, "MBill getProductDetails : mHelper null");

        } else {
            try {
                ArrayList<SkuDetails> fList = mHelper.getSkuDetails("inapp", productIdList);
                fItemArray = new JSONArray();
                for (SkuDetails skuinfo : fList) {
                    fItemArray.put(skuinfo.getJSONObject());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (isDebug) Log.d(TAG, "MBill getProductDetails return : " + fItemArray.toString());

        }

        return fItemArray;
    }

    /**
     * onInitResult receives the store name from service info (possibly still empty) and the init
     * code. onItemPurchaseFinished receives a non-null ItemPurchase only with code 1 or 2.
     */
    public interface OnInAppResultListener {
        public void onItemPurchaseFinished(int statusCode, String message, ItemPurchase iPurchase);

        public void onInitResult(String store, int statusCode, String message);
    }

}
