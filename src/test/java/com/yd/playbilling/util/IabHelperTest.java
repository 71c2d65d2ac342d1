/*
 * Tests IabHelper against the PlayStore that UnityHost binds to the billing intent. setUp stops
 * the host from answering purchase screens, so each test answers them itself: launchPurchaseFlow
 * starts Play's screen, play.purchaseScreen turns it into an activity result, and
 * handleActivityResult delivers that result to the listener for request code 10001. The listener
 * keeps the last result and purchase in fields for the assertions, and settle idles the main
 * looper for the async consume and inventory callbacks.
 */
package com.yd.playbilling.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.pelvoria.cafesoli.UnityActivity;
import com.pelvoria.cafesoli.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    UnityHost host;
    UnityActivity activity;
    IabHelper helper;
    IabResult result;
    Purchase purchase;
    /**
     * Overwritten by each finished purchase flow. It stays null until a flow reports.
     */
    final IabHelper.OnIabPurchaseFinishedListener listener = (r, p) -> {
        result = r;
        purchase = p;
    };

    @Before
    public void setUp() throws Exception {
        host = new UnityHost().startDevice();
        activity = host.launch();
        // Without this, settle would answer open purchase screens on its own and interfere with
        // screens these tests answer by hand.
        host.answerScreens = false;
        helper = setUp(host.play.publicKey());
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * startSetup binds to the registered Play service. Idling the main looper lets the connection
     * and the setup callback run before getSetupDone is checked.
     */
    private IabHelper setUp(String appKey) {
        IabHelper iab = new IabHelper(activity, appKey);
        iab.startSetup(r -> assertTrue(r.toString(), r.isSuccess()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(iab.getSetupDone());
        return iab;
    }

    /** Starts the purchase flow for sku and returns the purchase screen that Play opens. */
    private Intent openScreen(String sku) {
        helper.launchPurchaseFlow(activity, sku, 10001, listener, "payload");
        // getNextStartedActivity removes the started screen from Robolectric's queue as it returns
        // it.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void buyPaid(String sku) throws Exception {
        // Makes the next screen end paid. Without this, the screen returns RESULT_CANCELED, as the
        // cancel test shows.
        host.play.payNextPurchase();
        Instrumentation.ActivityResult paid = host.play.purchaseScreen(openScreen(sku));
        helper.handleActivityResult(10001, paid.getResultCode(), paid.getResultData());
    }

    /**
     * Passes only if the IllegalStateException's message contains the given text.
     */
    private static void assertRefused(String text, ThrowingRunnable operation) {
        String message = assertThrows(IllegalStateException.class, operation).getMessage();
        assertTrue(message, message.contains(text));
    }

    @Test
    public void anItemAlreadyOwnedIsRefusedWithItsCodeAndDescription() throws Exception {
        buyPaid("soli_energy_01");
        assertTrue(result.isSuccess());
        // An owned item is refused at once, with no screen opened. The busy flag is cleared, so
        // the helper accepts the next operation.
        helper.launchPurchaseFlow(activity, "soli_energy_01", 10001, listener, "payload");
        assertTrue(result.isFailure());
        assertTrue(result.getMessage(), result.getMessage().contains("7:Item Already Owned"));
        assertNull(purchase);
        assertFalse(helper.getAsyncInProgressChecked());
    }

    @Test
    public void aCancelledPurchaseIsReportedAs1005() throws Exception {
        Instrumentation.ActivityResult unpaid = host.play.purchaseScreen(openScreen("soli_energy_02"));
        assertEquals(Activity.RESULT_CANCELED, unpaid.getResultCode());
        // A different request code is not handled and returns false, while 10001 is handled and
        // reports -1005.
        assertFalse(helper.handleActivityResult(10002, unpaid.getResultCode(), unpaid.getResultData()));
        assertTrue(helper.handleActivityResult(10001, unpaid.getResultCode(), unpaid.getResultData()));
        assertTrue(result.isFailure());
        assertTrue(result.getMessage(), result.getMessage().contains("-1005:User cancelled"));
        assertNull(purchase);
    }

    @Test
    public void aSecondAsyncOperationOrOneBeforeSetupIsRefused() throws Exception {
        Intent screen = openScreen("soli_energy_01");
        // While a screen is open, a second purchase throws IllegalStateException naming
        // launchPurchaseFlow. An inventory query throws IabAsyncInProgressException instead.
        assertRefused("another async operation(launchPurchaseFlow)",
                () -> helper.launchPurchaseFlow(activity, "soli_energy_02", 10001, listener, "payload"));
        assertThrows(IabHelper.IabAsyncInProgressException.class, () -> helper.queryInventoryAsync((r, inventory) -> { }));

        host.play.payNextPurchase();
        Instrumentation.ActivityResult paid = host.play.purchaseScreen(screen);
        helper.handleActivityResult(10001, paid.getResultCode(), paid.getResultData());
        IabResult[] consumed = new IabResult[1];
        // While the consume runs, a purchase is refused in the consume's name. settle only idles
        // here, because screen answering is off.
        helper.consumeAsync(purchase, (p, r, orderId) -> consumed[0] = r, "ORD1");
        assertRefused("another async operation(consume)",
                () -> helper.launchPurchaseFlow(activity, "soli_energy_02", 10001, listener, "payload"));
        host.settle(() -> consumed[0] != null);
        assertTrue(consumed[0].isSuccess());

        // A helper whose startSetup was never called refuses purchases.
        IabHelper notSetUp = new IabHelper(activity, host.play.publicKey());
        assertRefused("IAB helper is not set up",
                () -> notSetUp.launchPurchaseFlow(activity, "soli_energy_02", 10001, listener, "payload"));
    }

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
        host.play.payNextPurchase();
        Instrumentation.ActivityResult paid = host.play.purchaseScreen(openScreen("soli_energy_03"));
        // Replacing the signature makes verification fail with -1003, and no purchase is reported.
        paid.getResultData().putExtra("INAPP_DATA_SIGNATURE", "AAAA");
        helper.handleActivityResult(10001, paid.getResultCode(), paid.getResultData());
        assertTrue(result.getMessage(), result.getMessage().contains("-1003:"));
        assertNull(purchase);

        Inventory[] seen = new Inventory[2];
        helper.queryInventoryAsync((r, inventory) -> seen[0] = inventory);
        // Play still lists soli_energy_03 as owned to the helper set up with its key, while a
        // helper set up with a separately built PlayStore's key lists no owned items.
        setUp(new PlayStore(activity).publicKey()).queryInventoryAsync((r, inventory) -> seen[1] = inventory);
        host.settle(() -> seen[0] != null && seen[1] != null);
        assertEquals("[soli_energy_03]", seen[0].getAllOwnedSkus("inapp").toString());
        assertTrue(seen[1].getAllOwnedSkus("inapp").isEmpty());
    }
}
