/*
 * Sends billing requests to a configured server over one shared asynchronous HTTP client and hands
 * parsed results back to callers as Android Handler messages. Each call builds its URL by
 * appending a fixed path, or a caller-given one, to mServerDomain, then sends params either as a
 * GET query or as a UTF-8 JSON POST body, and returns before any reply arrives. The service info,
 * item order, purchase, bill check and bill calls pack a reduced JSONObject with at least a status
 * and message and post it through methodInvoke. The store result, purchase failure, error and
 * generic calls only log their outcome. mServerDomain must be set before the first request, and
 * isDebug gates every log line.
 */
package com.yd.mbill.biz;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ServerConnectBiz {
    private static final String TAG = "ServerConnectBiz";

    /**
     * These are values a caller may use for the what field of posted messages. No method here
     * reads them, since each one takes handleMessage from its caller and passes it through
     * unchanged.
     */
    public final static int HANDLER_MESSAGE_SERVICEINFO = 1;
    public final static int HANDLER_MESSAGE_ITEMORDER = 2;
    public final static int HANDLER_MESSAGE_ITEMPURCHASE = 3;
    public final static int HANDLER_MESSAGE_ITEMBILLCHECK = 4;
    public final static int HANDLER_MESSAGE_ITEMBILL = 5;

    /**
     * Every request goes through this one static client, so any configuration applied to it
     * affects all calls in this class.
     */
    private static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
    public static String mServerDomain = "";
    /**
     * When false, all Log calls are skipped, including those in the exception paths. A parsing
     * failure then leaves no trace except the 997 status posted to the handler.
     */
    public static boolean isDebug = false;

    /**
     * Wraps a result in a Message whose what is the caller's code and whose data Bundle holds the
     * JSON as text under the key returnValue. Every reply-bearing callback below ends by calling
     * this.
     */
    public static void methodInvoke(Handler handler, int handleMessage, JSONObject returnValue) {
        Message message = handler.obtainMessage();
        message.what = handleMessage;

        final Bundle bundle = new Bundle();
        // The JSON is stored as a string, so the receiver must parse the returnValue entry back
        // into a JSONObject. Any nested purchase object is serialized inline at this point, not
        // earlier.
        bundle.putString("returnValue", returnValue.toString());
        message.setData(bundle);

        // The message is queued on the handler's looper, so the receiver handles the result on
        // that thread rather than on the HTTP callback thread.
        handler.sendMessage(message);
    }
    
    /**
     * Issues a GET with params as the query string. On success it posts status, message, svcType,
     * store and appKey, where appKey is taken from the server's result object.
     */
    public static void getServiceInfo(final Handler handler, final int handleMessage, final RequestParams params) {
        if (isDebug) Log.d(TAG, "MBill getServiceInfo");

        final String url = mServerDomain + "/site/service/";

        if (isDebug) Log.d(TAG, "MBill getServiceInfo Request : " + params.toString());

        // The call returns at once. The outcome is delivered later through onFailure or onSuccess,
        // and each of those posts a message to the handler.
        asyncHttpClient.get(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String response) {
                if (isDebug) Log.i(TAG, "MBill getServiceInfo onFailure response=" + response);

                // Status 998 marks a transport or HTTP failure. Only status and message are set
                // here, so a receiver must not expect the svcType, store or appKey keys in this
                // case.
                JSONObject returnValue = new JSONObject();
                try {
                    returnValue.put("status",  998);
                    returnValue.put("message",  "ServiceInfo Failure");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                methodInvoke(handler, handleMessage, returnValue);
            }

            @Override
            public void onSuccess(String response) {
                // A null body becomes the word succ. JSONTokener reads an unquoted word as a plain
                // string value, not an object, so this case reaches the 996 branch.
                if (response == null) response = "succ";

                if (isDebug) Log.i(TAG, "MBill getServiceInfo onSuccess response=" + response);
                try {
                    // nextValue is used only to test whether the body is a JSON object. The body
                    // is then parsed a second time into jsonObj.
                    final Object object = new JSONTokener(response).nextValue();
                    final JSONObject returnValue = new JSONObject();
                    if (object instanceof JSONObject) {
                        final JSONObject jsonObj = new JSONObject(response);
                        // getInt, getString and getJSONObject throw JSONException when a key is
                        // missing or has the wrong type, which jumps to the catch. For example,
                        // {"status":0,"message":"ok"} with no result object ends as status 997.
                        int status = jsonObj.getInt("status");
                        String retMsg = jsonObj.getString("message");
                        
                        JSONObject jsonResult = jsonObj.getJSONObject("result");
                        String store = jsonResult.getString("store");
                        int svcType = jsonResult.getInt("svcType");
                        String publicKey = jsonResult.getString("appKey");

                        returnValue.put("status",  status);
                        returnValue.put("message",  retMsg);
                        returnValue.put("svcType", svcType);
                        returnValue.put("store", store);
                        returnValue.put("appKey", publicKey);
                    } else {
                        // Status 996 covers any well-formed body that is not an object, such as an
                        // array or a bare number. The defaults give the receiver the same keys
                        // that a success carries.
                        returnValue.put("status",  996);
                        returnValue.put("message",  "Not JSON Object");
                        returnValue.put("svcType", 0);
                        returnValue.put("store", "");
                        returnValue.put("appKey", "");
                    }
                    methodInvoke(handler, handleMessage, returnValue);
                    // This return skips the 997 fallback below. That fallback runs only when
                    // something inside the try threw.
                    return;

                } catch (Exception e) {
                    if (isDebug) Log.e(TAG, "Exception when getting data", e);
                }
                JSONObject returnValue = new JSONObject();
                try {
                    // Status 997 means the body could not be read into the expected shape. As with
                    // 998, only status and message are present.
                    returnValue.put("status",  997);
                    returnValue.put("message",  "ServiceInfo Exception");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                methodInvoke(handler, handleMessage, returnValue);
            }
        });
    }

    /**
     * POSTs params as a JSON body. On success it posts orderId, authKey and productId, read from
     * the server's nested result object.
     */
    public static void setItemOrder(Context context, final Handler handler, final int handleMessage, final JSONObject params) {
        if (isDebug) Log.d(TAG, "MBill setItemOrder");

        final String url = mServerDomain + "/androidpay/itemOrder/";

        if (isDebug) Log.d(TAG, "MBill setItemOrder Request : " + params.toString());
        
        StringEntity entity = null;
        try {
            // The request body is params serialized to JSON text and encoded as UTF-8.
            entity = new StringEntity(params.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // The body is labelled application/json, and the reply arrives through the handler below
        // just as it does for getServiceInfo.
        asyncHttpClient.post(context, url, entity, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String response) {
                if (isDebug) Log.i(TAG, "MBill setItemOrder onFailure response=" + response);

                JSONObject returnValue = new JSONObject();
                try {
                    // On failure only status and message are sent, without the empty orderId,
                    // authKey and productId that the 996 branch supplies.
                    returnValue.put("status",  998);
                    returnValue.put("message",  "ItemOrder Failure");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                methodInvoke(handler, handleMessage, returnValue);
            }

            @Override
            public void onSuccess(String response) {
                if (response == null) response = "succ";

                if (isDebug) Log.i(TAG, "MBill setItemOrder onSuccess response=" + response);
                try {
                    final Object object = new JSONTokener(response).nextValue();
                    final JSONObject returnValue = new JSONObject();
                    if (object instanceof JSONObject) {
                        final JSONObject jsonObj = new JSONObject(response);
                        int status = jsonObj.getInt("status");
                        String retMsg = jsonObj.getString("message");

                        // These fields live under result, not at the top level. A reply without
                        // result, or without any one of the three keys, becomes a 997.
                        JSONObject jsonResult = jsonObj.getJSONObject("result");
                        String orderId = jsonResult.getString("orderId");
                        String authKey = jsonResult.getString("authKey");
                        String productId = jsonResult.getString("productId");

                        returnValue.put("status",  status);
                        returnValue.put("message",  retMsg);
                        returnValue.put("orderId", orderId);
                        returnValue.put("authKey", authKey);
                        returnValue.put("productId", productId);
                    } else {
                        returnValue.put("status",  996);
                        returnValue.put("message",  "Not JSON Object");
                        returnValue.put("orderId", "");
                        returnValue.put("authKey", "");
                        returnValue.put("productId", "");
                    }
                    methodInvoke(handler, handleMessage, returnValue);
                    return;
                    
                } catch (Exception e) {
                    if (isDebug) Log.e(TAG, "Exception when getting data", e);
                }
                JSONObject returnValue = new JSONObject();
                try {
                    returnValue.put("status",  997);
                    returnValue.put("message",  "ItemOrder Exception");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                methodInvoke(handler, handleMessage, returnValue);
            }
        });
    }

    /**
     * POSTs params as JSON and reports back a single purchaseData string from the result object.
     * Unlike setItemOrder, all four outcomes (success, 996, 997 and 998) include purchaseData,
     * with an empty string on the non-success paths.
     */
    public static void setItemPurchase(Context context, final Handler handler, final int handleMessage, final JSONObject params) {
        if (isDebug) Log.d(TAG, "MBill setItemPurchase");

        final String url = mServerDomain + "/androidpay/itemPurchase/";
        
        if (isDebug) Log.d(TAG, "MBill setItemPurchase Request : " + params.toString());

        StringEntity entity = null;
        try {
            entity = new StringEntity(params.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        asyncHttpClient.post(context, url, entity, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String response) {
                if (isDebug) Log.i(TAG, "MBill setItemPurchase onFailure response=" + response);

                JSONObject returnValue = new JSONObject();
                try {
                    returnValue.put("status",  998);
                    returnValue.put("message",  "ItemPurchase Failure");
                    returnValue.put("purchaseData", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                methodInvoke(handler, handleMessage, returnValue);
            }

            @Override
            public void onSuccess(String response) {
                if (response == null) response = "succ";

                if (isDebug) Log.i(TAG, "MBill setItemPurchase response=" + response);
                try {
                    final Object object = new JSONTokener(response).nextValue();
                    final JSONObject returnValue = new JSONObject();
                    if (object instanceof JSONObject) {
                        final JSONObject jsonObj = new JSONObject(response);
                        int status = jsonObj.getInt("status");
                        String retMsg = jsonObj.getString("message");

                        JSONObject jsonResult = jsonObj.getJSONObject("result");
                        // purchaseData is passed through as an opaque string. A missing key throws
                        // and lands on the 997 path.
                        String purchaseData = jsonResult.getString("purchaseData");

                        returnValue.put("status",  status);
                        returnValue.put("message",  retMsg);
                        returnValue.put("purchaseData", purchaseData);
                    } else {
                        returnValue.put("status",  996);
                        returnValue.put("message",  "Not JSON Object");
                        returnValue.put("purchaseData", "");
                    }
                    methodInvoke(handler, handleMessage, returnValue);
                    return;

                } catch (Exception e) {
                    if (isDebug) Log.e(TAG, "Exception when getting data", e);
                }
                JSONObject returnValue = new JSONObject();
                try {
                    returnValue.put("status",  997);
                    returnValue.put("message",  "ItemPurchase Exception");
                    returnValue.put("purchaseData", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                methodInvoke(handler, handleMessage, returnValue);
            }
        });
    }

    /**
     * This is a fire-and-forget POST of params. There is no handler, so the caller never learns
     * whether the server accepted it, and both callbacks only log.
     */
    public static void setStoreResult(Context context, final JSONObject params) {
        if (isDebug) Log.d(TAG, "MBill setStoreResult");

        final String url = mServerDomain + "/androidpay/storeResult/";
        
        if (isDebug) Log.d(TAG, "MBill setStoreResult Request : " + params.toString());

        StringEntity entity = null;
        try {
            entity = new StringEntity(params.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        asyncHttpClient.post(context, url, entity, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String response) {
                if (isDebug) Log.i(TAG, "MBill setStoreResult onFailure response=" + response);
            }

            @Override
            public void onSuccess(String response) {
                // Replacing null here only affects the debug log text, because nothing else reads
                // the response.
                if (response == null) response = "succ";

                if (isDebug) Log.i(TAG, "MBill setStoreResult response=" + response);
            }
        });
    }

    /**
     * Posts a purchase-failure report as JSON with the same fire-and-forget pattern as
     * setStoreResult. The outcome is only logged.
     */
    public static void setItemPurchaseFailed(Context context, final JSONObject params) {
        if (isDebug) Log.d(TAG, "MBill setItemPurchaseFailed");

        final String url = mServerDomain + "/androidpay/itemPurchaseFailed/";
        
        if (isDebug) Log.d(TAG, "MBill setItemPurchaseFailed Request : " + params.toString());

        StringEntity entity = null;
        try {
            entity = new StringEntity(params.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        
        asyncHttpClient.post(context, url, entity, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String response) {
                if (isDebug) Log.i(TAG, "MBill setItemPurchaseFailed onFailure response=" + response);
            }

            @Override
            public void onSuccess(String response) {
                if (response == null) response = "succ";
                
                if (isDebug) Log.i(TAG, "MBill setItemPurchaseFailed response=" + response);
            }
        });
    }
    
    /**
     * Sends params to the server's error-log path. Like the other calls without a handler, it
     * reports no outcome to the caller.
     */
    public static void setError(Context context, final JSONObject params) {
        if (isDebug) Log.d(TAG, "MBill setError");

        final String url = mServerDomain + "/log/error/";
        
        if (isDebug) Log.d(TAG, "MBill setError Request : " + params.toString());

        StringEntity entity = null;
        try {
            entity = new StringEntity(params.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        asyncHttpClient.post(context, url, entity, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String response) {
                if (isDebug) Log.i(TAG, "MBill setError onFailure response=" + response);
            }

            @Override
            public void onSuccess(String response) {
                if (response == null) response = "succ";
                
                if (isDebug) Log.i(TAG, "MBill setError response=" + response);
            }
        });
    }
    
    
    /**
     * POSTs params as JSON and posts back orderId and authKey. It also echoes the caller's
     * purchase object in every outcome, so the receiver gets the purchase alongside the check
     * result.
     */
    public static void getItemBillCheck(Context context, final Handler handler, final int handleMessage, final JSONObject params, final JSONObject purchase) {
        if (isDebug) Log.d(TAG, "MBill getItemBillCheck");

        final String url = mServerDomain + "/androidpay/itemBillCheck/";
        
        if (isDebug) Log.d(TAG, "MBill getItemBillCheck Request : " + params.toString());

        StringEntity entity = null;
        try {
            entity = new StringEntity(params.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        asyncHttpClient.post(context, url, entity, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String response) {
                if (isDebug) Log.i(TAG, "MBill getItemBillCheck onFailure response=" + response);

                JSONObject returnValue = new JSONObject();
                try {
                    returnValue.put("status",  998);
                    returnValue.put("message",  "ItemBillCheck Failure");
                    returnValue.put("orderId", "");
                    returnValue.put("authKey", "");
                    // purchase is stored by reference and serialized only when methodInvoke
                    // converts returnValue to text. Changes made to it before that moment appear
                    // in the message.
                    returnValue.put("purchase", purchase);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                methodInvoke(handler, handleMessage, returnValue);
            }

            @Override
            public void onSuccess(String response) {
                if (response == null) response = "succ";

                if (isDebug) Log.i(TAG, "MBill getItemBillCheck onSuccess response=" + response);
                try {
                    final Object object = new JSONTokener(response).nextValue();
                    final JSONObject returnValue = new JSONObject();
                    if (object instanceof JSONObject) {
                        final JSONObject jsonObj = new JSONObject(response);
                        int status = jsonObj.getInt("status");
                        String retMsg = jsonObj.getString("message");

                        // Here orderId and authKey are read from the top level of the reply, not
                        // from a result object as in setItemOrder. A reply that nests them under
                        // result would therefore end as status 997.
                        String orderId = jsonObj.getString("orderId");
                        String authKey = jsonObj.getString("authKey");

                        returnValue.put("status",  status);
                        returnValue.put("message",  retMsg);
                        returnValue.put("orderId", orderId);
                        returnValue.put("authKey", authKey);
                        returnValue.put("purchase", purchase);
                    } else {
                        returnValue.put("status",  996);
                        returnValue.put("message",  "Not JSON Object");
                        returnValue.put("orderId", "");
                        returnValue.put("authKey", "");
                        returnValue.put("purchase", purchase);
                    }
                    methodInvoke(handler, handleMessage, returnValue);
                    return;

                } catch (Exception e) {
                    if (isDebug) Log.e(TAG, "Exception when getting data", e);
                }
                JSONObject returnValue = new JSONObject();
                try {
                    returnValue.put("status",  997);
                    returnValue.put("message",  "ItemBillCheck Exception");
                    returnValue.put("orderId", "");
                    returnValue.put("authKey", "");
                    returnValue.put("purchase", purchase);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                methodInvoke(handler, handleMessage, returnValue);
            }
        });
    }

    /**
     * POSTs params as JSON and reports only the server's status and message. The caller's purchase
     * object is attached to every outcome, matching getItemBillCheck.
     */
    public static void setItemBill(Context context, final Handler handler, final int handleMessage, final JSONObject params, final JSONObject purchase) {
        if (isDebug) Log.d(TAG, "MBill setItemBill");

        final String url = mServerDomain + "/androidpay/itemBill/";
        
        if (isDebug) Log.d(TAG, "MBill setItemBill Request : " + params.toString());

        StringEntity entity = null;
        try {
            entity = new StringEntity(params.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        asyncHttpClient.post(context, url, entity, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String response) {
                if (isDebug) Log.i(TAG, "MBill setItemBill onFailure response=" + response);

                JSONObject returnValue = new JSONObject();
                try {
                    returnValue.put("status",  998);
                    returnValue.put("message",  "ItemBill Failure");
                    returnValue.put("purchase", purchase);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                methodInvoke(handler, handleMessage, returnValue);
            }

            @Override
            public void onSuccess(String response) {
                if (response == null) response = "succ";

                if (isDebug) Log.i(TAG, "MBill setItemBill onSuccess response=" + response);
                try {
                    final Object object = new JSONTokener(response).nextValue();
                    final JSONObject returnValue = new JSONObject();
                    if (object instanceof JSONObject) {
                        final JSONObject jsonObj = new JSONObject(response);
                        // No result object is read here, so a body such as
                        // {"status":0,"message":"ok"} is enough for the success path.
                        int status = jsonObj.getInt("status");
                        String retMsg = jsonObj.getString("message");

                        returnValue.put("status",  status);
                        returnValue.put("message",  retMsg);
                        returnValue.put("purchase", purchase);
                    } else {
                        returnValue.put("status",  996);
                        returnValue.put("message",  "Not JSON Object");
                        returnValue.put("purchase", purchase);
                    }
                    methodInvoke(handler, handleMessage, returnValue);
                    return;

                } catch (Exception e) {
                    if (isDebug) Log.e(TAG, "Exception when getting data", e);
                }
                JSONObject returnValue = new JSONObject();
                try {
                    returnValue.put("status",  997);
                    returnValue.put("message",  "ItemBill Exception");
                    returnValue.put("purchase", purchase);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                methodInvoke(handler, handleMessage, returnValue);
            }
        });
    }

    /**
     * Generic fire-and-forget POST to a caller-chosen path. For example, a method of
     * androidpay/storeResult/ yields the same URL and behaviour as setStoreResult.
     */
    public static void setNoneResultMethod(Context context, final JSONObject params, String method) {
        if (isDebug) Log.d(TAG, "MBill setNoneResultMethod");

        // The method string is appended after a single slash with no further processing. A method
        // that begins with a slash therefore produces a double slash in the URL.
        final String url = mServerDomain + "/" + method;

        if (isDebug) Log.d(TAG, "MBill setNoneResultMethod Request : " + url);
        if (isDebug) Log.d(TAG, "MBill setNoneResultMethod Request : " + params.toString());

        StringEntity entity = null;
        try {
            entity = new StringEntity(params.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        asyncHttpClient.post(context, url, entity, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String response) {
                if (isDebug) Log.i(TAG, "MBill setNoneResultMethod onFailure response=" + response);
            }

            @Override
            public void onSuccess(String response) {
                // As in the other handlers without a reply, the substitution only shapes the debug
                // log line and does not reach any caller.
                if (response == null) response = "succ";

                if (isDebug) Log.i(TAG, "MBill setNoneResultMethod response=" + response);
            }
        });
    }
}
