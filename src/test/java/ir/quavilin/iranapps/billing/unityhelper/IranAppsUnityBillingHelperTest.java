/*
 * Checks the Unity plug-in against StoreBillingService through BillingExample's setup, reading
 * each asynchronous result as the last log line that UnityPlayer wrote under the plug-in's
 * game-object tag. Before each test the store gets coins and sword; after each, reflection clears
 * the plug-in's static instance so the next getInstance builds a fresh helper. The plug-in's own
 * return values are asserted as immediate codes (0 accepted, -1 before connecting or after losing
 * the service, -4 for a second setup), and callback messages as JSON text.
 */
package ir.quavilin.iranapps.billing.unityhelper;

import static ir.quavilin.iranapps.billing.unityhelper.BillingExample.idle;
import static ir.quavilin.iranapps.billing.unityhelper.BillingExample.runBillingActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ServiceConnection;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import ir.quavilin.iranapps.billing.helper.util.InAppHelper;
import ir.quavilin.iranapps.billing.standin.StoreBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IranAppsUnityBillingHelperTest {
    private StoreBillingService store;
    private IranAppsUnityBillingHelper unity;

    @Before
    public void startGame() {
        store = BillingExample.startGame();
        store.addProduct("coins", "100 coins", "5000", "A bag of gold coins");
        store.addProduct("sword", "Sword", "12000", "A sharp sword");
        unity = IranAppsUnityBillingHelper.getInstance();
    }

    /**
     * Without this, getInstance would hand the next test a helper tied to this test's Activity and
     * store.
     */
    @After
    public void dropSingleton() throws Exception {
        Field instance = IranAppsUnityBillingHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void connect() {
        // 0 means setup was accepted; idle then delivers onServiceConnected.
        assertEquals(0, unity.setupInAppBilling());
        idle();
    }

    /** The JSON of the last message that Unity got on callback. */
    private static String last(String callback) {
        // Messages are the method name, a space, then the JSON; the last entry under the tag is
        // the newest.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(IranAppsUnityBillingHelper.GAME_OBJECT);
        String message = logs.get(logs.size() - 1).msg;
        // The message itself is the failure text, so a wrong callback shows what arrived instead.
        assertTrue(message, message.startsWith(callback + " "));
        return message.substring(callback.length() + 1);
    }

    private JsonObject buy(String productId, boolean consumable) {
        // The payload is payload- plus the product id, which the paid-buy test reads back.
        assertEquals(0, unity.buyProduct(productId, "payload-" + productId, consumable));
        runBillingActivity(store);
        return JsonParser.parseString(last(IranAppsUnityBillingHelper.CALLBACK_BUY_PRODUCT_STATUS)).getAsJsonObject();
    }

    @Test
    public void connectsOnceAndReportsTheConnection() {
        connect();
        assertEquals("{\"status\":0}", last(IranAppsUnityBillingHelper.CALLBACK_IAB_SERVICE_CONNECTION));
        // A second setup while already set up returns -4.
        assertEquals(-4, unity.setupInAppBilling());
    }

    @Test
    public void callsBeforeConnectingOrAfterLosingTheServiceReturnMinusOne() {
        assertEquals(-1, unity.getSkuDetails("coins"));
        connect();
        // Acts as if the store process died, by calling every bound connection's
        // onServiceDisconnected; status 2 is the loss message.
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }
        assertEquals("{\"status\":2}", last(IranAppsUnityBillingHelper.CALLBACK_IAB_SERVICE_CONNECTION));
        assertEquals(-1, unity.buyProduct("coins", "", false));
        assertEquals(-1, unity.loginUser());
        assertEquals(-1, unity.consumeProduct("token"));
        assertEquals(-1, unity.getPurchases());
        assertEquals(-1, unity.isUserLoggedIn());
        // isBillingSupported answers false instead of a code.
        assertFalse(unity.isBillingSupported());
    }

    @Test
    public void aRefusedBindIsReported() {
        // Makes bindService return false, so the refusal is reported from inside the helper's
        // constructor during setup.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(InAppHelper.BILLING_SERVICE_ACTION);
        // Setup itself still returns 0; the refusal comes as a message with status 1.
        connect();
        assertEquals("{\"status\":1,\"error\":\"LOCAL_CANT_CONNECT_TO_IAB_SERVICE\"}",
                last(IranAppsUnityBillingHelper.CALLBACK_IAB_SERVICE_CONNECTION));
        assertFalse(unity.isConnectedToService());
    }

    @Test
    public void getsTheDetailsOfKnownProducts() {
        connect();
        // shield is unknown to the store, so only coins is listed and the call still succeeds.
        assertEquals(0, unity.getSkuDetails("coins,shield"));
        assertEquals("{\"success\":true,\"products\":[{\"productId\":\"coins\",\"title\":\"100 coins\","
                + "\"price\":\"5000\",\"description\":\"A bag of gold coins\"}]}", last(IranAppsUnityBillingHelper.CALLBACK_GET_SKU_STATUS));
    }

    @Test
    public void aPaidBuyReportsTheItemAndAConsumableOneIsConsumed() {
        connect();
        // Without markPaid, the store's buy screen would cancel.
        store.markPaid("coins");
        JsonObject result = buy("coins", true);
        assertTrue(result.get("success").getAsBoolean());
        JsonObject item = result.getAsJsonObject("item");
        assertEquals("coins", item.get("productId").getAsString());
        assertEquals("payload-coins", item.get("developerPayload").getAsString());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), item.get("packageName").getAsString());
        assertTrue(item.has("orderId") && item.has("purchaseToken") && item.get("purchaseTime").getAsLong() > 0);
        // The consumable buy was consumed at once, so nothing is owned afterwards.
        unity.getPurchases();
        assertEquals("{\"success\":true,\"data\":[]}", last(IranAppsUnityBillingHelper.CALLBACK_GET_PURCHASES_STATUS));
    }

    @Test
    public void aBuyFailsWhenUnpaidUnavailableOrOwned() {
        connect();
        // Unpaid coins fail at the screen as USER_CANCELED; unknown shield fails at getBuyIntent
        // with code 4; a second buy of an owned sword fails there with code 7.
        assertEquals("{\"success\":false,\"error\":\"USER_CANCELED\"}", buy("coins", false).toString());
        assertEquals("{\"success\":false,\"error\":\"ITEM_UNAVAILABLE\"}", buy("shield", false).toString());
        store.markPaid("sword");
        // Non-consumable, so the sword stays owned for the next buy.
        buy("sword", false);
        assertEquals("{\"success\":false,\"error\":\"ITEM_ALREADY_OWNED\"}", buy("sword", false).toString());
    }

    @Test
    public void listsOwnedPurchasesAndConsumesThemOnce() {
        connect();
        store.markPaid("sword");
        String token = buy("sword", false).getAsJsonObject("item").get("purchaseToken").getAsString();
        unity.getPurchases();
        JsonObject purchases = JsonParser.parseString(last(IranAppsUnityBillingHelper.CALLBACK_GET_PURCHASES_STATUS)).getAsJsonObject();
        assertTrue(purchases.get("success").getAsBoolean());
        JsonObject owned = purchases.getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("sword", owned.get("productId").getAsString());
        assertEquals(token, owned.getAsJsonObject("item").get("purchaseToken").getAsString());
        // 0 here is the call's own return; the outcome comes as the status message.
        assertEquals(0, unity.consumeProduct(token));
        assertEquals("{\"status\":0}", last(IranAppsUnityBillingHelper.CALLBACK_CONSUME_STATUS));
        // The store removed the token on the first consume and now answers 8, reported as status
        // 1.
        unity.consumeProduct(token);
        assertEquals("{\"status\":1}", last(IranAppsUnityBillingHelper.CALLBACK_CONSUME_STATUS));
    }

    @Test
    public void logsTheUserIn() {
        connect();
        assertTrue(unity.isBillingSupported());
        assertTrue(unity.isConnectedToService());
        // 2 while the store's signedIn is false.
        assertEquals(2, unity.isUserLoggedIn());
        assertEquals(0, unity.loginUser());
        runBillingActivity(store);
        assertEquals("{\"success\":true}", last(IranAppsUnityBillingHelper.CALLBACK_LOGIN_STATUS));
        assertEquals(0, unity.isUserLoggedIn());
    }

    @Test
    public void aCancelledLoginFails() {
        connect();
        unity.loginUser();
        // Drives the billing Activity by hand rather than through runBillingActivity, so the
        // screen can close with RESULT_CANCELED and no data.
        Activity billing = Robolectric.buildActivity(IranAppsBillingActivity.class,
                shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()).setup().get();
        idle();
        ShadowActivity.IntentForResult screen = shadowOf(billing).getNextStartedActivityForResult();
        // The message then shows that a result without data is read as USER_CANCELED.
        shadowOf(billing).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals("{\"success\":false,\"error\":\"USER_CANCELED\"}", last(IranAppsUnityBillingHelper.CALLBACK_LOGIN_STATUS));
        // The store never answered the login screen, so signedIn stays false.
        assertEquals(2, unity.isUserLoggedIn());
    }

    @Test
    public void disposeUnbindsAndDropsTheSingleton() {
        connect();
        unity.dispose();
        // No bound connection remains, and getInstance now builds a new helper.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertNotSame(unity, IranAppsUnityBillingHelper.getInstance());
    }
}
