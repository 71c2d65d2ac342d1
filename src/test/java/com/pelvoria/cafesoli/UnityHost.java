package com.pelvoria.cafesoli;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.vending.billing.PlayStore;
import com.yd.mbill.server.BillingServer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start: plays Unity and the device under Robolectric. It starts the billing server and Play
 * Store stand-ins, registers the Play stand-in for the billing service's bind intent, gives the
 * app's YD_PORT meta-data the server's port, launches UnityActivity, grants its permission prompt,
 * answers each purchase screen from the Play stand-in, then makes the calls listed in the file that
 * -Dcalls names (a line each: method name and its arguments split on spaces, # for comments),
 * idling the main looper until the replies settle, and prints each return value and each
 * UnitySendMessage:  mvn -q test -Dtest=UnityHost -Dcalls=stubs/unity-calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    static final long QUIET_MS = 1000, TIMEOUT_MS = 20000;

    public PlayStore play;
    public BillingServer server;
    public ActivityController<UnityActivity> controller;
    public UnityActivity activity;
    /** false leaves Play's purchase screens open */
    public boolean answerScreens = true;
    private ShadowActivity.IntentSenderRequest mAnswered;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        assertNotNull("name a calls file: -Dcalls=FILE", calls);
        startDevice();
        launch();
        answerPermission(true);
        settle(null);
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            Object result = call(line);
            if (result != null) System.out.println("= " + result);
            settle(null);
        }
    }

    /** The device: its phone, Play and its billing service, and the billing server at the app's YD_PORT. */
    public UnityHost startDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setLine1Number("+821012345678");
        phone.setDeviceId("358240051111110");
        phone.setSimSerialNumber("8982300000000000001");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        play = new PlayStore(app);
        server = new BillingServer(play.publicKey());
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", PlayStore.class.getName()), play);
        Bundle metaData = new Bundle();
        metaData.putInt("YD_PORT", server.port());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        return this;
    }

    public UnityActivity launch() {
        controller = Robolectric.buildActivity(UnityActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** The user's answer to the READ_PHONE_STATE prompt, delivered as the system delivers it. */
    public void answerPermission(boolean grant) {
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_PHONE_STATE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, shadowOf(activity).getLastRequestedPermission().requestCode),
                ClassParameter.from(Intent.class, answer));
    }

    /** Calls the public UnityActivity method that a calls-file line names, as Unity would. */
    public Object call(String line) throws Exception {
        String[] words = line.trim().split(" +");
        for (Method method : UnityActivity.class.getMethods()) {
            if (!method.getName().equals(words[0]) || method.getParameterCount() != words.length - 1) continue;
            Object[] args = new Object[words.length - 1];
            try {
                for (int i = 0; i < args.length; i++) args[i] = argument(method.getParameterTypes()[i], words[i + 1]);
            } catch (IllegalArgumentException e) {
                continue;
            }
            return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : activity, args);
        }
        throw new NoSuchMethodException(line);
    }

    private static Object argument(Class<?> type, String word) {
        if (type == String.class) return word;
        if (type == int.class) return Integer.valueOf(word);
        throw new IllegalArgumentException(type.getName());
    }

    /**
     * Idles the main looper, answering Play's purchase screens, until done holds; with no done,
     * until nothing has happened for a while.
     */
    public void settle(BooleanSupplier done) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long start = System.currentTimeMillis(), quietSince = start;
        while (done == null ? System.currentTimeMillis() - quietSince < QUIET_MS : !done.getAsBoolean()) {
            if (System.currentTimeMillis() - start > TIMEOUT_MS) throw new AssertionError("no answer in time");
            if (!looper.isIdle()) {
                looper.idle();
                quietSince = System.currentTimeMillis();
            } else if (answerPurchaseScreen()) {
                quietSince = System.currentTimeMillis();
            } else {
                Thread.sleep(5);
            }
        }
    }

    private boolean answerPurchaseScreen() throws Exception {
        if (!answerScreens || activity == null) return false;
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (request == null || request == mAnswered) return false;
        mAnswered = request;
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Instrumentation.ActivityResult result = play.purchaseScreen(screen);
        shadowOf(activity).callOnActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
        return true;
    }

    /** The messages that UnitySendMessage gave ManagerScripts' method so far. */
    public static List<String> unity(String method) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            String prefix = "ManagerScripts." + method + " ";
            if (item.msg.startsWith(prefix)) messages.add(item.msg.substring(prefix.length()));
        }
        return messages;
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }
}
