/*
 * Robolectric tests of UnityActivity, each run on a device that UnityHost prepares in @Before: a
 * phone identity, Play's billing service bound to the billing intent, and a billing server behind
 * the app's YD_PORT. Each test launches the activity through the host and checks one area: the
 * permission prompt and its denial dialog, the phone number and UUID read from the device, the
 * network check, the JSON strings handed to Unity, and the static activity accessor. The host's
 * activity and controller fields are shared state. answerPermission always answers the request
 * last made by host.activity, so any new activity instance must be stored back into that field
 * first.
 */
package com.pelvoria.cafesoli;

import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.yd.mbill.biz.ItemPurchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {
    /**
     * Built fresh for every test by startDevice, and its billing server is stopped again in
     * stop().
     */
    UnityHost host;

    @Before
    public void startDevice() throws Exception {
        host = new UnityHost().startDevice();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void launchRecordsTheFirstLaunchAndAsksForThePhonePermission() {
        // Nothing has been recorded yet on the first launch, so it opens the permission prompt and
        // waits for an answer before it reports completion.
        UnityActivity first = host.launch();
        assertFalse(first.GetCheckAppFirst());
        assertTrue(first.GetCheckPermissionsStart());
        assertFalse(first.GetCheckPermissionsComplete());
        // The prompt asks for READ_PHONE_STATE as its first requested permission.
        assertEquals(READ_PHONE_STATE, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        // Grants the permission to the application, then delivers the answer using the request
        // code of the last prompt.
        host.answerPermission(true);
        assertTrue(first.GetCheckPermissionsComplete());

        // The second launch in the same application reads GetCheckAppFirst as true, so the flag
        // outlives the first activity instance. Because the permission is already granted, this
        // launch does not prompt at all.
        UnityActivity next = host.launch();
        assertTrue(next.GetCheckAppFirst());
        assertFalse(next.GetCheckPermissionsStart());
        assertTrue(next.GetCheckPermissionsComplete());
    }

    @Test
    public void aLaunchRecreatedWhileThePromptIsUpTakesThatPromptsAnswer() {
        host.launch();
        // recreate() builds a new activity instance. It must be stored in host.activity because
        // answerPermission dispatches to that field. The new instance is also marked as having
        // started the prompt, and it completes once it gets the answer.
        host.activity = host.controller.recreate().get();
        assertTrue(host.activity.GetCheckPermissionsStart());
        host.answerPermission(true);
        assertTrue(host.activity.GetCheckPermissionsComplete());
    }

    @Test
    public void deniedPermissionShowsADialogWhoseOkAsksAgainOrOpensTheSettings() {
        UnityActivity activity = host.launch();
        ShadowActivity.PermissionsRequest firstRequest = shadowOf(activity).getLastRequestedPermission();
        // A denial shows an alert dialog with this exact message and does not finish the activity.
        host.answerPermission(false);
        assertEquals("Failed to access.\nHave to allow permission which is related with app procedure.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // With the rationale flag true, OK makes a new permission request: the last request is a
        // different object and the activity keeps running.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        clickOk();
        assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.isFinishing());

        host.answerPermission(false);
        // After a second denial with the rationale flag false, OK opens this package's app-details
        // settings screen and finishes the activity, so the permission never completes.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, false);
        clickOk();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.pelvoria.cafesoli", settings.getDataString());
        assertTrue(activity.isFinishing());
        assertFalse(activity.GetCheckPermissionsComplete());
    }

    /**
     * Presses the positive button of the most recent dialog, then idles the main looper so that
     * any work posted by the click runs before the assertions.
     */
    private static void clickOk() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void phoneNumberAndUuidComeFromTheDevice() {
        UnityActivity activity = host.launch();
        host.answerPermission(true);
        // The line-1 number that startDevice set on the telephony shadow.
        assertEquals("+821012345678", activity.GetPhoneNumber1());
        // ANDROID_ID 9774d56d682e549c, device id 358240051111110, SIM serial 8982300000000000001
        assertEquals("ffffffff-9eaf-9658-2821-92d31f1575d9", activity.getUUID());

        // When the line-1 number is null, GetPhoneNumber1 returns an empty string, not null.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setLine1Number(null);
        assertEquals("", activity.GetPhoneNumber1());
    }

    @Test
    public void onlineOnlyOnAConnectedWifiOrMobileNetwork() {
        UnityActivity activity = host.launch();
        ShadowConnectivityManager network = shadowOf(activity.getSystemService(ConnectivityManager.class));
        network.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
        assertTrue(activity.isOnline());
        network.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, true));
        assertTrue(activity.isOnline());
        network.setActiveNetworkInfo(network(ConnectivityManager.TYPE_ETHERNET, true));
        assertFalse(activity.isOnline());
        network.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, false));
        assertFalse(activity.isOnline());
        network.setActiveNetworkInfo(null);
        assertFalse(activity.isOnline());
    }

    /**
     * Builds an available NetworkInfo of the given type with subtype 0, with its detailed state
     * and its plain state both set to match connected.
     */
    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void jsonStringsAreWhatUnityReceives() throws Exception {
        UnityActivity activity = host.launch();
        // The strings are compared whole, so key order and the absence of spaces matter. The store
        // key comes first, then resultCode and resultMsg.
        assertEquals("{\"store\":\"google\",\"resultCode\":1,\"resultMsg\":\"ok\"}", activity.GetJsonString("google", 1, "ok"));
        // With a null purchase, this overload writes only resultCode and resultMsg, with no store
        // key.
        assertEquals("{\"resultCode\":-110,\"resultMsg\":\"cancelled\"}", activity.GetJsonString(-110, "cancelled", null));

        // Built from an ItemPurchase's own JSON form, the same form that ItemPurchaseTest
        // round-trips.
        ItemPurchase purchase = new ItemPurchase("{\"status\":1,\"orderId\":\"ORD1\",\"productId\":\"soli_energy_01\","
                + "\"productPrice\":1200,\"purchaseTime\":5,\"purchaseState\":0,\"authKey\":\"key\",\"storeOrderId\":\"GPA.1\"}");
        // The purchase's fields appear at the top level of the reply. getString and getDouble
        // coerce values, so these checks hold whether the values are stored as numbers or as
        // strings.
        JSONObject json = new JSONObject(activity.GetJsonString(1, "Item Buy OK", purchase));
        assertEquals(1, json.getInt("status"));
        assertEquals("ORD1", json.getString("orderId"));
        assertEquals("soli_energy_01", json.getString("productId"));
        assertEquals(1200.0, json.getDouble("productPrice"), 0);
        assertEquals(5, json.getLong("purchaseTime"));
        assertEquals("0", json.getString("purchaseState"));
        assertEquals("key", json.getString("authKey"));
        assertEquals("GPA.1", json.getString("storeOrderId"));
    }

    @Test
    public void getActivityIsTheActivityUnityRunsIn() {
        UnityActivity activity = host.launch();
        // GetActivity is static and hands back the instance that the controller just set up.
        assertSame(activity, UnityActivity.GetActivity());
    }
}
