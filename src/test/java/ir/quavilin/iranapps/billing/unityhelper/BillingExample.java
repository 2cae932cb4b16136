/*
 * Runs the whole Unity plug-in path under Robolectric, with UnityPlayer and StoreBillingService in
 * place of the engine and the store app. startGame must come first: it registers the store as the
 * binder for the helper's bind intent and sets the game Activity. After setupInAppBilling, idle
 * delivers the queued service connection. Each loginUser or buyProduct call is followed by
 * runBillingActivity, which plays the IranAppsBillingActivity that the plug-in started, together
 * with its store screen.
 */
package ir.quavilin.iranapps.billing.unityhelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import ir.quavilin.iranapps.billing.helper.util.InAppHelper;
import ir.quavilin.iranapps.billing.standin.StoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part and Android's under Robolectric, with the stand-in store, and
 * prints what each call returns and every message that Unity gets.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

    /** Makes a plain Activity the game's, and registers the store for the helper's bind intent. */
    static StoreBillingService startGame() {
        Application app = RuntimeEnvironment.getApplication();
        StoreBillingService store = new StoreBillingService(app);
        // Keeps unbindService from firing onServiceDisconnected, so dispose does not report a lost
        // connection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Binding an intent equal to this one hands the store to the connection as its binder; the
        // connection is delivered on the main looper, so it waits for idle.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(InAppHelper.BILLING_SERVICE_ACTION).setPackage(InAppHelper.BILLING_SERVICE_PACKAGE),
                new ComponentName(InAppHelper.BILLING_SERVICE_PACKAGE, "BillingService"), store);
        // setup drives the Activity to resumed; the plug-in starts its billing Activity from this
        // field, where runBillingActivity looks for it.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        return store;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the IranAppsBillingActivity that the helper started, and answers its store screen. */
    static void runBillingActivity(StoreBillingService store) {
        // Building with the started intent gives IranAppsBillingActivity the extras the plug-in
        // put there.
        Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        ActivityController<IranAppsBillingActivity> controller = Robolectric.buildActivity(IranAppsBillingActivity.class, started).setup();
        // Runs the billing Activity's queued work, after which its store screen should have been
        // started for a result.
        idle();
        ShadowActivity billing = shadowOf(controller.get());
        ShadowActivity.IntentForResult screen = billing.getNextStartedActivityForResult();
        // With no screen started nothing is answered, but the Activity is still destroyed.
        if (screen != null) {
            Intent data = new Intent();
            // The store fills data and picks the result code; receiveResult delivers both to the
            // billing Activity as if the screen had closed.
            billing.receiveResult(screen.intent, store.answerScreen(screen.intent, data), data);
        }
        controller.destroy();
    }

    private static void print(String call, Object returned) {
        System.out.println(call + " returned " + returned);
    }

    @Test
    public void run() {
        // UnityPlayer sends messages through Log, so they print too.
        ShadowLog.stream = System.out;
        StoreBillingService store = startGame();
        store.addProduct("coins", "100 coins", "5000", "A bag of gold coins");
        store.addProduct("sword", "Sword", "12000", "A sharp sword");
        IranAppsUnityBillingHelper unity = IranAppsUnityBillingHelper.getInstance();
        print("setupInAppBilling()", unity.setupInAppBilling());
        // Delivers the queued onServiceConnected so the calls below find a service.
        idle();
        print("isBillingSupported()", unity.isBillingSupported());
        print("isConnectedToService()", unity.isConnectedToService());
        // shield is not in the catalogue, so only coins and sword come back.
        print("getSkuDetails(\"coins,sword,shield\")", unity.getSkuDetails("coins,sword,shield"));
        print("isUserLoggedIn()", unity.isUserLoggedIn());
        print("loginUser()", unity.loginUser());
        // Answers the login screen, which sets the store's signedIn, so the second isUserLoggedIn
        // differs from the first.
        runBillingActivity(store);
        print("isUserLoggedIn()", unity.isUserLoggedIn());
        // No markPaid call came first, so the store screen cancels and the buy fails as
        // USER_CANCELED.
        print("buyProduct(\"coins\", \"payload-1\", true)", unity.buyProduct("coins", "payload-1", true));
        runBillingActivity(store);
        print("getPurchases()", unity.getPurchases());
        // The store owns no such token and answers 8.
        print("consumeProduct(\"no-such-token\")", unity.consumeProduct("no-such-token"));
        unity.dispose();
        System.out.println("dispose() done");
    }
}
