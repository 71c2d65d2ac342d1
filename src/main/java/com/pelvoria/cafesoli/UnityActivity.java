/*
 * Hosts the Unity player and bridges game-side calls to a Google Play billing wrapper and to
 * device queries. The capitalized public methods Init, Start, Buy and ItemQueryInventory pack
 * their arguments into a Bundle and post a Message to a handler on the main looper. The handler's
 * handleMessage unpacks them and calls the matching private lowercase method, so billing work runs
 * on the main thread whichever thread called. Init's message must be handled before the other
 * billing calls and ProductDetail, because they dereference mStoreInApp, which init creates.
 * Billing callbacks return to Unity as JSON strings sent to the "ManagerScripts" object. On
 * creation the activity records launch state in shared preferences and requests READ_PHONE_STATE,
 * exposing progress through static flags that Unity can poll.
 */
package com.pelvoria.cafesoli;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.yd.mbill.biz.ItemPurchase;
import com.yd.playbilling.GoogleInApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityActivity extends UnityPlayerActivity {

    private static final boolean IS_TEST_MODE = false;
    /**
     * Static flags outlive a single activity instance, which is why onCreate resets all three.
     * mCheckPermission turns true once READ_PHONE_STATE is known to be granted, or on versions
     * before M. mStartPermission turns true once a runtime request has been issued.
     */
    private static boolean mCheckPermission = false;
    private static boolean mFirstApp = false;
    private static boolean mStartPermission = false;
    private InAppBillingManagerHandler mHandler;
    /**
     * Set only by init and cleared in onDestroy. Every billing call and ProductDetail dereferences
     * it without a null check.
     */
    public static GoogleInApp mStoreInApp;
    public static Activity MyActive = null;
    public static String UNITY_OBJ;
    /**
     * Must equal the case label in onRequestPermissionsResult, or the grant result is never seen.
     */
    final int APP_PERMISSION_READ_PHONE_STATE = 10000;
    /**
     * onActivityResult acts only on this request code. Results carrying any other code reach
     * neither GoogleInApp nor super.
     */
    static final int RC_REQUEST = 10001;
    static final String TAG = "Google Store Sample";
    private String publicKey = "";

    /**
     * Reads Unity's current activity again on every call and caches it in MyActive, rather than
     * returning an earlier value.
     */
    public static Activity GetActivity() {
        MyActive = UnityPlayer.currentActivity;
        return MyActive;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding the handler to the main looper makes every posted billing request run on the UI
        // thread, even when Unity calls from its own thread.
        this.mHandler = new InAppBillingManagerHandler(Looper.getMainLooper());
        mCheckPermission = false;
        mStartPermission = false;
        mFirstApp = false;
        // Runs before the permission request, so the launch flag is already settled when Unity
        // first polls.
        checkAppFirst();
        checkPermission();
    }

    public void onDestroy() {
        super.onDestroy();
        // After disposal, Init must run again before start, buy, the inventory query or
        // ProductDetail can work.
        if (mStoreInApp != null) {
            mStoreInApp.dispose();
            mStoreInApp = null;
        }
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // GoogleInApp gets the result first, and super only sees it when GoogleInApp does not
        // consume it, or when there is none (a recreated activity before Init).
        if (requestCode == RC_REQUEST) {
            if (mStoreInApp == null || !mStoreInApp.onActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
           }

            // Logs every extra of the billing result intent for diagnosis. Any exception while
            // reading them is only logged and never propagates.
            try {
                Log.d(TAG, "MBill -------------------------------------------------------");
                Log.d(TAG, "MBill onActivityResult() Intent data");
                Log.d(TAG, "MBill -------------------------------------------------------");
                Log.d(TAG, "MBill intent = " + data);
                if (data != null) {
                    Bundle extras = data.getExtras();
                    Log.d(TAG, "MBill extras = " + extras);
                    if (extras != null) {
                        Set<String> keys = extras.keySet();
                        Log.d(TAG, "MBill ++ bundle key count = " + keys.size());
                        Iterator<String> keyIter = extras.keySet().iterator();
                        while (keyIter.hasNext()) {
                            String _key = keyIter.next();
                            Log.d(TAG, "MBill key=" + _key + " : " + extras.get(_key));
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            } finally {
            Log.d(TAG, "MBill -------------------------------------------------------");
            }
        }
    }

    /**
     * Returns as soon as the message is queued, so mStoreInApp is not yet set when Init returns.
     * Later Start, Buy and query messages go through the same queue and are handled after init.
     */
    public void Init(String name, String deviceId, int serviceMode) {
        Message msg = this.mHandler.obtainMessage(InAppBillingManagerHandler.INIT);
        Bundle data = new Bundle();
        data.putString("name", name);
        data.putString("deviceId", deviceId);
        data.putInt("serviceMode", serviceMode);
        msg.setData(data);
        this.mHandler.sendMessage(msg);
    }

    private void init(String name, String deviceId, int serviceMode) {
        System.out.println("DiCE >> BillingManager >> 0" + this.publicKey);
        // The listener is attached after construction, so any callback the constructor triggers
        // synchronously would not reach Unity.
        mStoreInApp = new GoogleInApp(this, this, name, deviceId, serviceMode);
        System.out.println("DiCE >> BillingManager >> 1");
        if (mStoreInApp == null) {
            System.out.println("DiCE >> mHelper is Null");
        } else {
            System.out.println("DiCE >> mHelper is Object");
        }

        mStoreInApp.setOverlay(true);
        // Each callback is serialized by the matching GetJsonString overload and delivered to a
        // Unity method of the same name.
        mStoreInApp.setOnInAppResultListener(new GoogleInApp.OnInAppResultListener() {
            @Override
            public void onInitResult(String store, int resultCode, String resultMsg) {
                UnityPlayer.UnitySendMessage("ManagerScripts", "onInitResult", GetJsonString(store, resultCode, resultMsg));
            }

            @Override
            public void onItemPurchaseFinished(int resultCode, String resultMsg, ItemPurchase itemPurchase) {
                UnityPlayer.UnitySendMessage("ManagerScripts", "onItemPurchaseFinished", GetJsonString(resultCode, resultMsg, itemPurchase));
            }
        });
    }

    /**
     * recvData must be a comma-separated list in this order: socialType, account, level, rating,
     * nickName.
     */
    public void Start(String userSn, String recvData) {
        Message msg = this.mHandler.obtainMessage(InAppBillingManagerHandler.START);
        Bundle data = new Bundle();
        data.putString("userSn", userSn);
        data.putString("recvData", recvData);
        msg.setData(data);
        this.mHandler.sendMessage(msg);
    }

    private void start(String userSn, String recvData) {
        // String.split drops trailing empty fields, so "g,acc,,," yields only two entries. A null
        // recvData throws here, on the main thread.
        String[] strSplit = recvData.split(",");
        List<String> datas = new ArrayList<>();

        for (int i = 0; i < strSplit.length; i++) {
            datas.add(strSplit[i]);
        }

        JSONObject userData = new JSONObject();
        try {
            // A missing field makes datas.get throw IndexOutOfBoundsException, and the empty catch
            // swallows it. The keys put before it remain: "g,acc" gives only socialType and
            // account, and InAppStart still runs.
            userData.put("socialType", datas.get(0));
            userData.put("account", datas.get(1));
            userData.put("level", datas.get(2)); // 레벨
            userData.put("rating", datas.get(3)); // 레이팅
            userData.put("nickName", datas.get(4)); // 닉네임
        }catch(Exception e){ }

        mStoreInApp.InAppStart(userSn, userData);
    }

    public void Buy(String itemSKU) {
        Message msg = this.mHandler.obtainMessage(InAppBillingManagerHandler.BUY);
        Bundle data = new Bundle();
        data.putString("itemSKU", itemSKU);
        msg.setData(data);
        this.mHandler.sendMessage(msg);
    }

    private void buy(String itemSKU) {
        mStoreInApp.ItemPurchaseRequest(itemSKU);
    }

    /**
     * The Bundle stays empty because the QUERY case reads no data.
     */
    public void ItemQueryInventory() {
        Message msg = this.mHandler.obtainMessage(InAppBillingManagerHandler.QUERY);
        Bundle data = new Bundle();
        msg.setData(data);
        this.mHandler.sendMessage(msg);
    }

    private void itemQueryInventory() {
        mStoreInApp.itemQueryInventory();
    }

    /**
     * Unlike the other billing entry points, this runs directly on the caller's thread, not
     * through the handler. It returns {"Product": [...]} for the five fixed product IDs below.
     */
    public String ProductDetail() {

        ArrayList<String> productIds = new ArrayList<String>();
        //상품 아이디 추가
        productIds.add("soli_energy_01");
        productIds.add("soli_energy_02");
        productIds.add("soli_energy_03");
        productIds.add("soli_energy_04");
        productIds.add("soli_energy_05");

        JSONArray jsonProducts = mStoreInApp.getProductDetails(productIds);
        JSONObject resultJsonObject = new JSONObject();
        try {
            resultJsonObject.put("Product", jsonProducts);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJsonObject.toString();
    }

    public String GetPhoneNumber1(){
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can return null when the number is unknown; null is mapped to an empty
        // string, so callers always get a string.
        String phoneNumber = tm.getLine1Number();

        if (phoneNumber == null)
            phoneNumber = "";

        return phoneNumber;
    }

    public String getUUID(){

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Concatenating with "" turns a null result into the string "null", so the hashCode calls
        // below never throw. A device with no SIM serial therefore still gets a stable value.
        final String tmDevice = "" + tm.getDeviceId();
        final String tmSerial = "" + tm.getSimSerialNumber();
        // In the UUID below, the mask stops sign extension. A serial hash of -1 widens to
        // 0xFFFFFFFFFFFFFFFF, and without the mask the OR would overwrite all 32 bits of the
        // device-id hash. With the mask it becomes 0x00000000FFFFFFFF.
        final String androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The high 64 bits come from the ANDROID_ID hash. The low 64 bits put the device-id hash
        // in the top half and the serial hash, unsigned, in the bottom half.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));

        return deviceUuid.toString();
    }

    /**
     * org.json's put removes the key when the value is null, so a null store or resultMsg is
     * simply absent from the output.
     */
    public String GetJsonString(String store, int resultCode, String resultMsg) {
        JSONObject resultJsonObject = new JSONObject();
        try {
            resultJsonObject.put("store", store);
            resultJsonObject.put("resultCode", resultCode);
            resultJsonObject.put("resultMsg", resultMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJsonObject.toString();
    }

    /**
     * When itemPurchase is null, only resultCode and resultMsg are emitted. Unity has to treat the
     * purchase fields as optional.
     */
    public String GetJsonString(int resultCode, String resultMsg, ItemPurchase itemPurchase) {
        JSONObject resultJsonObject = new JSONObject();
        try {
            resultJsonObject.put("resultCode", resultCode);
            resultJsonObject.put("resultMsg", resultMsg);
            if (itemPurchase != null) {
                resultJsonObject.put("status", itemPurchase.getStatus());
                resultJsonObject.put("orderId", itemPurchase.getOrderId());
                resultJsonObject.put("productId", itemPurchase.getProductId());
                resultJsonObject.put("productPrice", itemPurchase.getProductPrice());
                resultJsonObject.put("purchaseTime", itemPurchase.getPurchaseTime());
                resultJsonObject.put("purchaseState", itemPurchase.getPurchaseState());
                resultJsonObject.put("authKey", itemPurchase.getAuthKey());
                resultJsonObject.put("storeOrderId", itemPurchase.getStoreOrderId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJsonObject.toString();
    }

    /**
     * Only Wi-Fi and mobile networks count. A connected Ethernet or other network type returns
     * false, as does having no active network.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnectedOrConnecting() && (netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * On the very first launch the stored flag is absent and read as false. It is then written as
     * true, and mFirstApp stays false. On every later launch the stored true sets mFirstApp to
     * true.
     */
    private void checkAppFirst(){
        try {
            SharedPreferences mPref = getSharedPreferences("isFirst", Activity.MODE_PRIVATE);
            boolean bFirst = mPref.getBoolean("isFirst", false);
            if (!bFirst) {
                SharedPreferences.Editor edit = mPref.edit();
                edit.putBoolean("isFirst", true);
                // commit writes synchronously, so the flag is persisted before onCreate continues.
                edit.commit();
                mFirstApp = false;
            }
            if (bFirst) {
                mFirstApp = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public boolean GetCheckAppFirst(){
        return mFirstApp;
    }

    /**
     * Before M, permissions are granted at install, so the check completes at once. Otherwise the
     * request is asynchronous, and mCheckPermission stays false until onRequestPermissionsResult
     * reports a grant.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mCheckPermission = true;
        }
        else if (checkSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            mStartPermission = true;
            String[] permissions = { "android.permission.READ_PHONE_STATE"};
            requestPermissions( permissions, APP_PERMISSION_READ_PHONE_STATE );
        }
        else
            mCheckPermission = true;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode) {
            case APP_PERMISSION_READ_PHONE_STATE:
                // Only one permission is requested, so index 0 is its result. No result means the
                // request was cancelled because one is already open (a recreated activity); the
                // open one's answer comes later.
                if (grantResults.length == 0)
                    break;
                // On denial, a dialog explains the need, and its OK button decides whether to ask
                // again.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                    dlg.setMessage("Failed to access.\nHave to allow permission which is related with app procedure.");

                    dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // shouldShowRequestPermissionRationale is true after a plain denial,
                            // so the request is repeated. It is false after "don't ask again", and
                            // then the user is sent to this app's system settings page.
                            boolean bResult = shouldShowRequestPermissionRationale("android.permission.READ_PHONE_STATE");
                            if (bResult)
                                checkPermission();
                            else {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                                // Finishing the activity means a fresh onCreate, with a new
                                // permission check, runs when the app is opened again after the
                                // settings change.
                                finish();
                            }
                        }
                    }).show();
                }
                else
                    mCheckPermission = true;
                break;
        }
    }

    /**
     * Polled by Unity. This stays false while a request is pending or was denied.
     */
    public boolean GetCheckPermissionsComplete(){
        return mCheckPermission;
    }

    public boolean GetCheckPermissionsStart(){
        return mStartPermission;
    }

    /**
     * The handler is a non-static inner class, so each message reaches the activity that created
     * it through UnityActivity.this.
     */
    public final class InAppBillingManagerHandler extends Handler {
        public static final int BUY = 103;
        public static final int DETAIL = 104;
        public static final int INIT = 100;
        public static final int QUERY = 102;
        public static final int START = 101;

        public InAppBillingManagerHandler(Looper looper) {
            super(looper);
        }

        /**
         * Each case reads the Bundle keys written by the matching public method. A message code
         * without a case falls to default and is ignored.
         */
        public void handleMessage(Message msg) {
            Bundle bundle;
            switch (msg.what) {
                case INIT:
                    bundle = msg.getData();
                    String name = bundle.getString("name");
                    String deviceId = bundle.getString("deviceId");
                    // getInt returns 0 if serviceMode was never put.
                    int serviceMode = bundle.getInt("serviceMode");
                    System.out.println("DiCE @name >> " + name + " @deviceId >> " + deviceId + " @serviceMode >> " + serviceMode);
                    UnityActivity.this.init(name, deviceId, serviceMode);
                    return;
                case START:
                    bundle = msg.getData();
                    String userSn = bundle.getString("userSn");
                    String recvData = bundle.getString("recvData");
                    UnityActivity.this.start(userSn, recvData);
                    return;
                case QUERY:
                    UnityActivity.this.itemQueryInventory();
                    return;
                case BUY:
                    String itemSKU = msg.getData().getString("itemSKU");
                    UnityActivity.this.buy(itemSKU);
                    return;
                default:
                    return;
            }
        }
    }


}
