/*
 * The purchase, query and consume calls all require mSetupDone, and only a successful
 * billing-support check in startSetup sets it. Each async call claims the single mAsyncInProgress
 * slot through flagStartAsync. Worker-thread results come back through finishAsync and purchase
 * results through handleActivityResult; both free the slot with flagEndAsync before the listener
 * runs, so a listener may start the next operation. disposeWhenFinished defers disposal through
 * mDisposeAfterAsync until the running operation ends. dispose() then unbinds and clears the
 * context, binder and purchase listener, and mDisposed makes onServiceConnected and finishAsync
 * drop any callback that arrives later.
 */
package com.yd.playbilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service, API 3. Setup binds the service and checks that it
 * supports in-app items; inventory queries and consumption run on a worker thread and answer on the
 * main thread; the purchase flow starts the service's buy intent and ends in handleActivityResult.
 * Purchases count only when their signature verifies with the app key given to the constructor.
 * One async operation runs at a time: starting another throws IllegalStateException.
 */
public class IabHelper {
    /**
     * Codes 0 to 8 come from the billing service and index BILLING_DESCRIPTIONS directly. The
     * negative IABHELPER codes are produced only by this class and index HELPER_DESCRIPTIONS as
     * -1000 minus the code.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    static final String TAG = "IabHelper";
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Entry i must describe code i, because getResponseDesc indexes by the code itself; the split
     * on "/" yields nine entries, for codes 0 to 8.
     */
    static final String[] BILLING_DESCRIPTIONS = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/"
            + "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
    /**
     * Entry i describes code -1000 - i, so -1003 sits at index 3; the entries run from -1000 to
     * -1007 and must stay contiguous for that arithmetic.
     */
    static final String[] HELPER_DESCRIPTIONS = ("-1000:Error/-1001:Remote exception during initialization/"
            + "-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/"
            + "-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token").split("/");

    boolean mDebugLog = false;
    boolean mSetupDone = false;
    /**
     * Set by dispose() and never cleared; onServiceConnected and finishAsync check it so that
     * callbacks arriving after disposal do nothing.
     */
    boolean mDisposed = false;
    /**
     * Set when disposeWhenFinished finds an operation running; the next flagEndAsync then calls
     * dispose().
     */
    boolean mDisposeAfterAsync = false;
    boolean mAsyncInProgress = false;
    /**
     * Name of the running operation, used only in log lines and in the message flagStartAsync
     * throws; it is empty when nothing runs.
     */
    String mAsyncOperation = "";
    Context mContext;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    String mSignatureBase64;
    /**
     * Request code of the last launched purchase; handleActivityResult ignores results that carry
     * any other code.
     */
    int mRequestCode;
    /**
     * Set only while a launched purchase screen is open; handleActivityResult takes it and clears
     * it, so the listener hears the outcome once.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Bound to the main looper at construction, so finishAsync delivers results there whichever
     * thread did the work.
     */
    Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * The key is stored as given and decoded on every verifyPurchase call, so a bad key shows up
     * only as failed verification, not here.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void setContext(Context ctx) {
        mContext = ctx;
    }

    public boolean getContextChecked() {
        return mContext != null;
    }

    public boolean getServiceChecked() {
        return mService != null;
    }

    public boolean getSetupDone() {
        return mSetupDone;
    }

    public boolean getAsyncInProgressChecked() {
        return mAsyncInProgress;
    }

    /**
     * Public route to flagEndAsync: it frees the async slot and, if disposeWhenFinished was
     * deferred, disposes now.
     */
    public void setFlagEndAsync() {
        flagEndAsync();
    }

    /** Binds Play's billing service; the listener hears whether in-app billing can be used. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The binder arrives only in onServiceConnected, so the support check and the listener
        // call happen there, after startSetup has returned.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that completes after dispose() must not revive the helper or call
                // the listener.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Only in-app items are checked. A nonzero answer such as 3 leaves mSetupDone
                    // false and passes that code on to the listener.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Set before the listener runs, so the listener can already launch purchases
                    // or queries.
                    mSetupDone = true;
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                }
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false no connection callback follows, so the listener is told
        // about the failure here instead.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Disposes now, or when the async operation in progress ends. */
    public void disposeWhenFinished() {
        // The running operation still ends in flagEndAsync, and the flag set here makes that call
        // do the disposal.
        if (mAsyncInProgress) {
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        // Unbinds only while a connection from startSetup and a context are both held, so calling
        // dispose() twice does not unbind twice.
        if (mServiceConn != null && mContext != null) mContext.unbindService(mServiceConn);
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Opens Play's purchase screen for sku, with extraData as the developer payload. The result
     * comes to the listener through handleActivityResult, or at once when Play refuses the buy.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // checkSetupDone runs first, so a helper that is not set up throws without claiming the
        // async slot; a busy slot throws IllegalStateException from flagStartAsync.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            // A bundle without RESPONSE_CODE counts as OK, as getResponseCode shows.
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the screen starts because its result comes back later through
                // handleActivityResult; on this path the async slot stays held until then.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // Any refusal reaches the listener with a null purchase; code 7, for instance, gives
            // "Unable to buy item (response: 7:Item Already Owned)".
            result = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Failure paths free the slot before the listener runs, so the listener can retry or start
        // another operation.
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Takes the purchase screen's result. Returns false when requestCode is not the purchase
     * flow's, true once the listener has the outcome.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked before checkSetupDone, so results meant for other requests are passed over
        // untouched even after disposal.
        if (requestCode != mRequestCode) return false;
        checkSetupDone("handleActivityResult");
        // Freed before the outcome is worked out, so the listener may start a consume at once.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // getResponseCode(null) gives OK, which is why the null-data branch must stay ahead of the
        // response check.
        int response = getResponseCode(data == null ? null : data.getExtras());
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // A missing field is reported as a bad response (-1002), not as a verification
                // failure.
                if (purchaseData == null || dataSignature == null) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
                } else if (!verifyPurchase(purchaseData, dataSignature)) {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                } else {
                    // Parsing happens only after the signature verifies; verified but malformed
                    // JSON lands in the JSONException branch as -1002.
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        // Cleared before the call, so a repeated result for the same request code finds no
        // listener, reports nothing and still returns true.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (listener != null) listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Lists the owned in-app items whose signature verifies, off the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Kept outside the try, so a setup error stays an IllegalStateException and only a busy
        // slot becomes the checked IabAsyncInProgressException.
        checkSetupDone("queryInventory");
        try {
            flagStartAsync("refresh inventory");
        } catch (IllegalStateException e) {
            throw new IabAsyncInProgressException(e.getMessage());
        }
        // Read on the calling thread, so the worker keeps these values even if dispose() nulls
        // mService and mContext in the meantime.
        final IInAppBillingService service = mService;
        final String packageName = mContext.getPackageName();
        new Thread(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
                    int response = getResponseCode(owned);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The two lists are read in parallel: signature i belongs to purchase i. A
                        // purchase whose signature fails is left out and only logged, and the
                        // query still reports success.
                        for (int i = 0; i < purchases.size(); i++) {
                            if (verifyPurchase(purchases.get(i), signatures.get(i))) {
                                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchases.get(i), signatures.get(i)));
                            } else {
                                logDebug("Purchase signature verification failed: " + purchases.get(i));
                            }
                        }
                        result = new IabResult(response, "Inventory refresh successful.");
                    } else {
                        result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    // Thrown by the Purchase constructor. The query fails as -1002, and the
                    // listener still gets the inventory holding the purchases added before the
                    // failure.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // The report runs on the main thread after the slot is freed, and is skipped if
                // the helper was disposed in the meantime.
                finishAsync(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /** Consumes an owned item off the main thread; etcData is handed back to the listener. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener, final String etcData) {
        checkSetupDone("consume");
        // Unlike queryInventoryAsync, a busy slot surfaces here as an unchecked
        // IllegalStateException.
        flagStartAsync("consume");
        final IInAppBillingService service = mService;
        final String packageName = mContext.getPackageName();
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                // Purchase fills a missing purchaseToken with "", so an empty token means the JSON
                // had none or an empty one. In that case the service is not called and -1007 is
                // reported.
                if (purchase.getToken().isEmpty()) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    try {
                        int response = service.consumePurchase(API_VERSION, packageName, purchase.getToken());
                        // Example: a consume of sku a1 answering 0 gives "Successful consume of
                        // sku a1 (response: 0:OK)"; any other code uses the error prefix with the
                        // same sku.
                        result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku "
                                : "Error consuming sku ") + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getSku());
                    }
                }
                final IabResult finalResult = result;
                finishAsync(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult, etcData);
                    }
                });
            }
        }).start();
    }

    /** Play's details of the given skus, asked for on the calling thread. */
    public ArrayList<SkuDetails> getSkuDetails(String itemType, ArrayList<String> skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
        ArrayList<SkuDetails> list = new ArrayList<SkuDetails>();
        // A non-OK answer yields an empty list rather than an exception; only binder and JSON
        // errors are thrown.
        if (getResponseCode(details) == BILLING_RESPONSE_RESULT_OK) {
            for (String json : details.getStringArrayList("DETAILS_LIST")) list.add(new SkuDetails(json));
        }
        return list;
    }

    public SkuDetails getSkuDetails(String itemType, String sku) throws RemoteException, JSONException {
        ArrayList<String> skus = new ArrayList<String>();
        skus.add(sku);
        ArrayList<SkuDetails> list = getSkuDetails(itemType, skus);
        // Null when Play returns nothing for the sku or answers with an error code.
        return list.isEmpty() ? null : list.get(0);
    }

    /** "code:Description", for example "7:Item Already Owned" or "-1005:User cancelled". */
    public static String getResponseDesc(int code) {
        // For -1005 the index is -1000 - (-1005) = 5. Codes 9, -999 and -1008 fall outside both
        // tables and give "<code>:Unknown".
        if (code >= 0 && code < BILLING_DESCRIPTIONS.length) return BILLING_DESCRIPTIONS[code];
        if (code <= -1000 && -1000 - code < HELPER_DESCRIPTIONS.length) return HELPER_DESCRIPTIONS[-1000 - code];
        return code + ":Unknown";
    }

    static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        // A missing bundle, a missing key or a non-numeric value all count as 0 (OK); Integer and
        // Long values are both accepted through Number.
        return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * True only if signature, Base64-decoded, is a valid SHA1withRSA signature over the UTF-8
     * bytes of signedData under the constructor's key.
     */
    boolean verifyPurchase(String signedData, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature check failed: " + e);
            return false;
        }
    }

    /** Ends the async operation on the main thread, then reports to the listener unless disposed. */
    void finishAsync(final Runnable report) {
        // flagEndAsync runs first, so a deferred disposeWhenFinished takes effect here and sets
        // mDisposed, which then suppresses the report.
        mMainHandler.post(new Runnable() {
            public void run() {
                flagEndAsync();
                if (!mDisposed) report.run();
            }
        });
    }

    void flagStartAsync(String operation) {
        // Example message: "Can't start async operation (consume) because another async
        // operation(refresh inventory) is in progress."
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation(" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Clears the slot unconditionally. If disposeWhenFinished was deferred it disposes here, so
     * code running after this call may find the context and binder null.
     */
    void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
        if (mDisposeAfterAsync) dispose();
    }

    /**
     * dispose() also clears mSetupDone, so every guarded call throws after disposal.
     */
    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /**
     * Thrown only by queryInventoryAsync, carrying the busy-slot message.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result, String etcData);
    }
}
