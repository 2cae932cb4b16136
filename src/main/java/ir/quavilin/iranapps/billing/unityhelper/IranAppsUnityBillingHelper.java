/*
 * Connects Unity scripts to the in-app billing helper through a single shared instance. Each
 * request from the game (setup, buy, login, consume, purchases, SKU details) returns an int status
 * right away: 0 when the request started, -1 while not active, and -4 when setup is repeated after
 * connecting. The actual results arrive later through the listener methods. Each one is serialized
 * with Gson and sent with UnityPlayer.UnitySendMessage to GAME_OBJECT, using the method name for
 * that operation. The active flag gates the requests. It is set only when the service connects,
 * and it is cleared when the connection fails, when it is lost, and by dispose. Buy and login do
 * not use this object's helper. They start IranAppsBillingActivity, which creates its own helper
 * and reports back through getInstance(). The expected order is setupInAppBilling, then a
 * successful OnIabServiceConnectionStatus, then requests.
 */
package ir.quavilin.iranapps.billing.unityhelper;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import ir.quavilin.iranapps.billing.helper.interfaces.BuyProductListener;
import ir.quavilin.iranapps.billing.helper.interfaces.ConsumeListener;
import ir.quavilin.iranapps.billing.helper.interfaces.LoginListener;
import ir.quavilin.iranapps.billing.helper.interfaces.PurchasesListener;
import ir.quavilin.iranapps.billing.helper.interfaces.SkuDetailListener;
import ir.quavilin.iranapps.billing.helper.model.Product;
import ir.quavilin.iranapps.billing.helper.model.PurchaseData;
import ir.quavilin.iranapps.billing.helper.model.PurchaseItem;
import ir.quavilin.iranapps.billing.helper.util.InAppError;
import ir.quavilin.iranapps.billing.helper.util.InAppHelper;
import ir.quavilin.iranapps.billing.unityhelper.result.IabBuyResult;
import ir.quavilin.iranapps.billing.unityhelper.result.IabConnectionResult;
import ir.quavilin.iranapps.billing.unityhelper.result.IabConsumeResult;
import ir.quavilin.iranapps.billing.unityhelper.result.IabGetPurchasesResult;
import ir.quavilin.iranapps.billing.unityhelper.result.IabGetSkuResult;
import ir.quavilin.iranapps.billing.unityhelper.result.IabLoginResult;

import java.util.ArrayList;
import java.util.Arrays;

public class IranAppsUnityBillingHelper implements InAppHelper.InAppHelperListener, BuyProductListener, LoginListener, ConsumeListener, PurchasesListener, SkuDetailListener {
    public static final int PREMATURE_RETURN_OK = 0;
    public static final int PREMATURE_RETURN_HELPER_NOT_INSTANTIATED = -1;
    public static final int PREMATURE_RETURN_HELPER_ALREADY_INSTANTIATED = -4;
    public static final String GAME_OBJECT = "IranAppsIabObject";
    public static final String CALLBACK_IAB_SERVICE_CONNECTION = "OnIabServiceConnectionStatus";
    public static final String CALLBACK_BUY_PRODUCT_STATUS = "OnIabBuyProductStatus";
    public static final String CALLBACK_LOGIN_STATUS = "OnIabLoginStatus";
    public static final String CALLBACK_CONSUME_STATUS = "OnIabConsumeStatus";
    public static final String CALLBACK_GET_PURCHASES_STATUS = "OnIabGetPurchasesStatus";
    public static final String CALLBACK_GET_SKU_STATUS = "OnIabGetSkuStatus";
    /**
     * instance and gson are static. getInstance creates them together, and dispose sets both to
     * null.
     */
    private static IranAppsUnityBillingHelper instance;
    private static Gson gson;
    /**
     * Captured from UnityPlayer.currentActivity only when the instance is created. It is used to
     * build the helper and to launch IranAppsBillingActivity.
     */
    public Activity gamesActivity;
    /**
     * Becomes true only in onConnectedToIABService. Every request method and status query checks
     * it first.
     */
    private boolean active;
    private InAppHelper helper;

    public static IranAppsUnityBillingHelper getInstance() {
        // After dispose, the next call builds a fresh instance with a new Gson and whatever Unity
        // activity is current at that point.
        if (instance == null) {
            gson = new Gson();
            instance = new IranAppsUnityBillingHelper();
            instance.gamesActivity = UnityPlayer.currentActivity;
        }
        return instance;
    }

    protected void setActive() {
        this.active = true;
    }

    protected void setInactive() {
        this.active = false;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Only creates the helper; active becomes true later, in onConnectedToIABService. Calling
     * again before that callback unbinds the old helper and replaces it.
     */
    public int setupInAppBilling() {
        // Example: the first call creates a helper and returns 0, the game waits for the
        // connection message, and a later call then returns -4 and leaves the existing helper
        // alone.
        if (!isActive()) {
            if (helper != null) {
                helper.onActivityDestroy();
            }
            helper = new InAppHelper(instance.gamesActivity, this);
        } else {
            return PREMATURE_RETURN_HELPER_ALREADY_INSTANTIATED;
        }
        return PREMATURE_RETURN_OK;
    }

    /**
     * Does nothing unless setup was called. Clears the singleton and Gson, so later callbacks
     * to this object that need gson would fail; exceptions during teardown are swallowed.
     */
    public void dispose() {
        if (isActive() || helper != null) {
            setInactive();
            try {
                if (helper != null) {
                    helper.onActivityDestroy();
                    helper = null;
                }
                gson = null;
                if (instance != null) {
                    instance.gamesActivity = null;
                    instance = null;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * These keys and values must match what IranAppsBillingActivity.onCreate reads. The consumable
     * flag is read with getBoolean, so it is stored as a boolean.
     */
    protected Intent getBuyIntent(String productId, String developerPayload, boolean consumable) {
        Intent intent = new Intent(gamesActivity, IranAppsBillingActivity.class);
        intent.putExtra(IranAppsBillingActivity.BUNDLE_KEY_OPERATION, IranAppsBillingActivity.OPERATION_BUY);
        intent.putExtra(IranAppsBillingActivity.BUNDLE_KEY_PRODUCT_ID, productId);
        intent.putExtra(IranAppsBillingActivity.BUNDLE_KEY_DEVELOPER_PAYLOAD, developerPayload);
        intent.putExtra(IranAppsBillingActivity.BUNDLE_KEY_CONSUMABLE, consumable);
        return intent;
    }

    protected Intent getLoginIntent() {
        Intent intent = new Intent(gamesActivity, IranAppsBillingActivity.class);
        intent.putExtra(IranAppsBillingActivity.BUNDLE_KEY_OPERATION, IranAppsBillingActivity.OPERATION_LOGIN);
        return intent;
    }

    public int buyProduct(String productId, String developerPayload, boolean consumable) {
        if (isActive()) {
            // Returns 0 as soon as the activity is started. The purchase result reaches Unity
            // later as OnIabBuyProductStatus, relayed by that activity.
            gamesActivity.startActivity(getBuyIntent(productId, developerPayload, consumable));
            return PREMATURE_RETURN_OK;
        } else {
            return PREMATURE_RETURN_HELPER_NOT_INSTANTIATED;
        }
    }

    public int consumeProduct(String purchaseToken) {
        if (isActive()) {

            // The outcome arrives later through onConsumeSucceed, onItemNotOwned or
            // onConsumeFailed, all under CALLBACK_CONSUME_STATUS.
            helper.consumeProduct(purchaseToken, this);
            return PREMATURE_RETURN_OK;
        } else {
            return PREMATURE_RETURN_HELPER_NOT_INSTANTIATED;
        }
    }

    public int getPurchases() {
        if (isActive()) {

            helper.getPurchases(this);
            return PREMATURE_RETURN_OK;
        } else {
            return PREMATURE_RETURN_HELPER_NOT_INSTANTIATED;
        }
    }

    public int getSkuDetails(String productIdsCsv) {
        if (isActive()) {
            // The ids are split on commas without trimming. For example, "a,b," gives [a, b]
            // because trailing empty parts are dropped, and "a, b" gives [a, " b"].
            helper.getSkuDetails(new ArrayList<String>(Arrays.asList(productIdsCsv.split(","))), this);
            return PREMATURE_RETURN_OK;
        } else {
            return PREMATURE_RETURN_HELPER_NOT_INSTANTIATED;
        }
    }

    public boolean isBillingSupported() {
        boolean result;
        // Because of short-circuit evaluation, the helper is not queried while inactive, so the
        // result is false before setup has connected.
        if (isActive() && helper.isBillingSupported()) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public boolean isConnectedToService() {
        boolean result;
        if (isActive() && helper.isConnectedToService()) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public int loginUser() {
        if (isActive()) {
            gamesActivity.startActivity(getLoginIntent());
            return PREMATURE_RETURN_OK;
        } else {
            return PREMATURE_RETURN_HELPER_NOT_INSTANTIATED;
        }
    }

    // 0 = logged in, 2 = not logged in, 4 = check not supported
    public int isUserLoggedIn() {
        // Returns -1 while inactive, like the other requests. Any exception from the helper's
        // check is reported as 4.
        if (helper != null && isActive()) {
            try {
                if (helper.isUserLogin()) {
                    return 0;
                } else {
                    return 2;
                }
            } catch (Exception e) {
                return 4;
            }
        } else {
            return PREMATURE_RETURN_HELPER_NOT_INSTANTIATED;
        }
    }

    @Override
    public void onConnectedToIABService() {
        // The flag is set before the message is sent, so a Unity handler for the success message
        // can issue requests immediately.
        setActive();
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_IAB_SERVICE_CONNECTION, gson.toJson(IabConnectionResult.createSuccess()));
    }

    @Override
    public void onCantConnectToIABService(InAppError inAppError) {
        // Clearing the flag makes every request return -1 until setupInAppBilling is called again
        // and the connection succeeds.
        setInactive();
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_IAB_SERVICE_CONNECTION, gson.toJson(IabConnectionResult.createFailed(inAppError)));
    }

    @Override
    public void onConnectionLost() {
        setInactive();
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_IAB_SERVICE_CONNECTION, gson.toJson(IabConnectionResult.createConnectionLost()));
    }


    @Override
    public void onBuyProductSucceed(PurchaseItem purchaseItem) {
        // Buy and login results arrive here from IranAppsBillingActivity, which calls these
        // methods on the singleton.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_BUY_PRODUCT_STATUS, gson.toJson(IabBuyResult.createSuccess(purchaseItem)));
    }

    @Override
    public void onBuyProductFailed(InAppError inAppError) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_BUY_PRODUCT_STATUS, gson.toJson(IabBuyResult.createFailed(inAppError)));
    }

    @Override
    public void onLoginSucceed() {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_LOGIN_STATUS, gson.toJson(IabLoginResult.createSuccess()));
    }

    @Override
    public void onLoginFailed(InAppError inAppError) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_LOGIN_STATUS, gson.toJson(IabLoginResult.createFailed(inAppError)));
    }

    @Override
    public void onConsumeSucceed() {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_CONSUME_STATUS, gson.toJson(IabConsumeResult.createSuccess()));
    }

    @Override
    public void onItemNotOwned() {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_CONSUME_STATUS, gson.toJson(IabConsumeResult.createNotOwned()));
    }

    @Override
    public void onConsumeFailed(InAppError inAppError) {
        // Consume failures use IabConsumeResult.createCreateFailed and share the callback name
        // with success and not-owned.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_CONSUME_STATUS, gson.toJson(IabConsumeResult.createCreateFailed(inAppError)));
    }

    @Override
    public void onGotPurchases(ArrayList<PurchaseData> purchases, String continuationToken) {
        // The continuation token is passed to Unity unchanged inside the JSON result.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_GET_PURCHASES_STATUS, gson.toJson(IabGetPurchasesResult.createSuccess(purchases, continuationToken)));
    }

    @Override
    public void onFailedGettingPurchases(InAppError inAppError) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_GET_PURCHASES_STATUS, gson.toJson(IabGetPurchasesResult.createFailed(inAppError)));
    }

    @Override
    public void onGotSkus(ArrayList<Product> skus) {
        // The product list from the helper is wrapped as returned, so its order follows the
        // helper's response.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_GET_SKU_STATUS, gson.toJson(IabGetSkuResult.createSuccess(skus)));
    }

    @Override
    public void onFailedGettingSkus(InAppError inAppError) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_GET_SKU_STATUS, gson.toJson(IabGetSkuResult.createFailed(inAppError)));
    }
}
