/*
 * Wraps the in-app billing v3 AIDL service for one Activity. The constructor binds it, and a
 * ServiceConnection keeps the service field set while connected and reports connection, refusal
 * and loss to an InAppHelperListener. Query calls (support, login state, details, purchases,
 * consume) call the service on the caller's thread and answer their listener before returning; a
 * non-OK RESPONSE_CODE becomes an InAppError through fromCode, and a RemoteException becomes
 * LOCAL_CANT_CONNECT_TO_IAB_SERVICE. Buy and login instead launch the store's PendingIntent under
 * their own request code and park their listener (and the consumable flag) in fields that
 * onActivityResult reads later, so only one buy and one login can be awaited at a time. Every
 * service call needs a connection, so callers wait for onConnectedToIABService first.
 */
package ir.quavilin.iranapps.billing.helper.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.gson.Gson;

import ir.quavilin.iranapps.billing.helper.interfaces.BuyProductListener;
import ir.quavilin.iranapps.billing.helper.interfaces.ConsumeListener;
import ir.quavilin.iranapps.billing.helper.interfaces.LoginListener;
import ir.quavilin.iranapps.billing.helper.interfaces.PurchasesListener;
import ir.quavilin.iranapps.billing.helper.interfaces.SkuDetailListener;
import ir.quavilin.iranapps.billing.helper.model.Product;
import ir.quavilin.iranapps.billing.helper.model.PurchaseData;
import ir.quavilin.iranapps.billing.helper.model.PurchaseItem;

import java.util.ArrayList;

/**
 * Binds the IranApps app's billing service on creation and talks to it for one Activity. Buy and
 * login open the store's screen for a result, which the Activity hands back through
 * onActivityResult.
 */
public class InAppHelper {
    /**
     * Bind action and package of the store app; BillingExample registers StoreBillingService under
     * these same two values.
     */
    public static final String BILLING_SERVICE_ACTION = "ir.iranapps.billing.InAppBillingService.BIND";
    public static final String BILLING_SERVICE_PACKAGE = "ir.iranapps";
    /**
     * API version passed first in every service call, and the only one isBillingSupported asks
     * about.
     */
    public static final int API_VERSION = 3;
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Response codes compared directly here; they match the numbers of InAppError's USER_CANCELED
     * and ITEM_NOT_OWNED, and 0 has no constant there.
     */
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_ITEM_NOT_OWNED = 8;
    /**
     * Keys of the service's answer Bundles and of the screens' result Intents.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String LOGIN_INTENT = "LOGIN_INTENT";
    public static final String USER_LOGGED_IN = "USER_LOGGED_IN";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    /**
     * Let onActivityResult tell a buy result from a login result; any other request code is
     * ignored there.
     */
    public static final int REQUEST_CODE_BUY = 1001;
    public static final int REQUEST_CODE_LOGIN = 1002;

    private final Activity activity;
    private final Gson gson = new Gson();
    private final ServiceConnection connection;
    /**
     * Whether bindService accepted the intent; gates unbindService in onActivityDestroy.
     */
    private boolean bound;
    /**
     * Set in onServiceConnected, cleared on disconnect or destroy; null means not connected.
     */
    private IInAppBillingService service;
    /**
     * Listener and consumable flag of the buy awaiting its screen result; a later successful
     * buyProduct call replaces both.
     */
    private BuyProductListener buyListener;
    private boolean consumable;
    /**
     * Listener of the login awaiting its screen result, replaced by each loginUser call that gets
     * an OK answer.
     */
    private LoginListener loginListener;

    /**
     * onCantConnectToIABService comes only from a refused bind inside the constructor; the other
     * two come from the ServiceConnection.
     */
    public interface InAppHelperListener {
        void onConnectedToIABService();

        void onCantConnectToIABService(InAppError inAppError);

        void onConnectionLost();
    }

    /**
     * A refused bind calls the listener before this constructor returns, so the listener cannot
     * yet reach the caller's reference to this helper.
     */
    public InAppHelper(Activity activity, final InAppHelperListener listener) {
        this.activity = activity;
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The service is set before the listener hears of it, so calls made from
                // onConnectedToIABService find it.
                service = IInAppBillingService.Stub.asInterface(binder);
                listener.onConnectedToIABService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared first, so isConnectedToService is already false inside onConnectionLost.
                service = null;
                listener.onConnectionLost();
            }
        };
        // setPackage makes the intent explicit, which bindService requires on Android 5 and later.
        Intent intent = new Intent(BILLING_SERVICE_ACTION).setPackage(BILLING_SERVICE_PACKAGE);
        // A true result only means the bind was accepted; the binder arrives later through
        // onServiceConnected.
        bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            listener.onCantConnectToIABService(InAppError.LOCAL_CANT_CONNECT_TO_IAB_SERVICE);
        }
    }

    public boolean isConnectedToService() {
        return service != null;
    }

    /**
     * Any answer other than 0, and any remote failure, counts as unsupported.
     */
    public boolean isBillingSupported() {
        try {
            return service.isBillingSupported(API_VERSION, activity.getPackageName(), ITEM_TYPE_INAPP) == RESPONSE_OK;
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Reads USER_LOGGED_IN from the same answer that loginUser uses; a missing key reads false,
     * and remote failures go to the caller.
     */
    public boolean isUserLogin() throws RemoteException {
        return service.getLoginIntent(API_VERSION, activity.getPackageName()).getBoolean(USER_LOGGED_IN);
    }

    public void getSkuDetails(ArrayList<String> productIds, SkuDetailListener listener) {
        Bundle query = new Bundle();
        query.putStringArrayList(ITEM_ID_LIST, productIds);
        try {
            Bundle answer = service.getSkuDetails(API_VERSION, activity.getPackageName(), ITEM_TYPE_INAPP, query);
            // Bundle.getInt gives 0, RESPONSE_OK, when the key is missing.
            int code = answer.getInt(RESPONSE_CODE);
            if (code != RESPONSE_OK) {
                listener.onFailedGettingSkus(InAppError.fromCode(code));
                return;
            }
            // Products keep the service's order, and ids the service leaves out are simply absent;
            // e.g. asking for coins and shield from a store that knows only coins gives one
            // Product.
            ArrayList<Product> products = new ArrayList<>();
            for (String json : answer.getStringArrayList(DETAILS_LIST)) {
                // Gson fills fields whose names match JSON keys; keys with no field are ignored
                // and missing keys leave null.
                products.add(gson.fromJson(json, Product.class));
            }
            listener.onGotSkus(products);
        } catch (RemoteException e) {
            listener.onFailedGettingSkus(InAppError.LOCAL_CANT_CONNECT_TO_IAB_SERVICE);
        }
    }

    public void getPurchases(PurchasesListener listener) {
        try {
            // A null continuation token asks for the first page; the answer's token, or null, is
            // passed on to the listener unchanged.
            Bundle answer = service.getPurchases(API_VERSION, activity.getPackageName(), ITEM_TYPE_INAPP, null);
            int code = answer.getInt(RESPONSE_CODE);
            if (code != RESPONSE_OK) {
                listener.onFailedGettingPurchases(InAppError.fromCode(code));
                return;
            }
            ArrayList<String> productIds = answer.getStringArrayList(INAPP_PURCHASE_ITEM_LIST);
            ArrayList<String> jsons = answer.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<PurchaseData> purchases = new ArrayList<>();
            // The two lists are read in parallel: entry i of INAPP_PURCHASE_ITEM_LIST names the
            // product of JSON i, so productIds must be at least as long as jsons.
            for (int i = 0; i < jsons.size(); i++) {
                PurchaseData purchase = new PurchaseData();
                purchase.productId = productIds.get(i);
                purchase.item = gson.fromJson(jsons.get(i), PurchaseItem.class);
                purchases.add(purchase);
            }
            listener.onGotPurchases(purchases, answer.getString(INAPP_CONTINUATION_TOKEN));
        } catch (RemoteException e) {
            listener.onFailedGettingPurchases(InAppError.LOCAL_CANT_CONNECT_TO_IAB_SERVICE);
        }
    }

    public void consumeProduct(String purchaseToken, ConsumeListener listener) {
        int code;
        try {
            code = service.consumePurchase(API_VERSION, activity.getPackageName(), purchaseToken);
        } catch (RemoteException e) {
            listener.onConsumeFailed(InAppError.LOCAL_CANT_CONNECT_TO_IAB_SERVICE);
            return;
        }
        // Code 8 gets its own callback; e.g. consuming the same token twice gives
        // onConsumeSucceed, then onItemNotOwned.
        if (code == RESPONSE_OK) {
            listener.onConsumeSucceed();
        } else if (code == RESPONSE_ITEM_NOT_OWNED) {
            listener.onItemNotOwned();
        } else {
            listener.onConsumeFailed(InAppError.fromCode(code));
        }
    }

    /**
     * Opens the store's buy screen; onActivityResult reports the outcome, after consuming a
     * consumable purchase.
     */
    public void buyProduct(String productId, String developerPayload, boolean consumable, BuyProductListener listener) {
        try {
            // The developer payload is handed to the service and comes back inside the purchase
            // JSON.
            Bundle answer = service.getBuyIntent(API_VERSION, activity.getPackageName(), productId, ITEM_TYPE_INAPP, developerPayload);
            int code = answer.getInt(RESPONSE_CODE);
            if (code != RESPONSE_OK) {
                listener.onBuyProductFailed(InAppError.fromCode(code));
                return;
            }
            // Stored only after an OK answer, so a refused request leaves an earlier pending buy's
            // listener and flag in place.
            buyListener = listener;
            this.consumable = consumable;
            // Its result reaches the Activity with REQUEST_CODE_BUY and must be passed to
            // onActivityResult.
            startScreen(answer.getParcelable(BUY_INTENT), REQUEST_CODE_BUY);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            listener.onBuyProductFailed(InAppError.LOCAL_CANT_CONNECT_TO_IAB_SERVICE);
        }
    }

    /**
     * Opens the store's login screen; onActivityResult reports the outcome.
     */
    public void loginUser(LoginListener listener) {
        try {
            // The same call isUserLogin uses; here only its RESPONSE_CODE and LOGIN_INTENT matter.
            Bundle answer = service.getLoginIntent(API_VERSION, activity.getPackageName());
            int code = answer.getInt(RESPONSE_CODE);
            if (code != RESPONSE_OK) {
                listener.onLoginFailed(InAppError.fromCode(code));
                return;
            }
            loginListener = listener;
            startScreen(answer.getParcelable(LOGIN_INTENT), REQUEST_CODE_LOGIN);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            listener.onLoginFailed(InAppError.LOCAL_CANT_CONNECT_TO_IAB_SERVICE);
        }
    }

    private void startScreen(PendingIntent screen, int requestCode) throws IntentSender.SendIntentException {
        // Launches the PendingIntent's sender for a result, with an empty fill-in Intent and no
        // flag changes, so requestCode comes back to the Activity's onActivityResult.
        activity.startIntentSenderForResult(screen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    }

    /**
     * Finishes a buy or login with the RESPONSE_CODE of the store screen's result; a screen closed
     * without one counts as cancelled by the user.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Null data, and data without RESPONSE_CODE, both give 1, USER_CANCELED; resultCode itself
        // is not read.
        int code = data == null ? RESPONSE_USER_CANCELED : data.getIntExtra(RESPONSE_CODE, RESPONSE_USER_CANCELED);
        // Each listener must have been set by an earlier loginUser or buyProduct call that got an
        // OK answer.
        if (requestCode == REQUEST_CODE_LOGIN) {
            if (code == RESPONSE_OK) {
                loginListener.onLoginSucceed();
            } else {
                loginListener.onLoginFailed(InAppError.fromCode(code));
            }
        } else if (requestCode == REQUEST_CODE_BUY) {
            if (code != RESPONSE_OK) {
                buyListener.onBuyProductFailed(InAppError.fromCode(code));
                return;
            }
            // On OK the purchase JSON arrives in INAPP_PURCHASE_DATA.
            PurchaseItem item = gson.fromJson(data.getStringExtra(INAPP_PURCHASE_DATA), PurchaseItem.class);
            // For a consumable buy, code is replaced by the consume answer, so success means both
            // bought and consumed; e.g. a consume answering 8 reports ITEM_NOT_OWNED through
            // onBuyProductFailed, though the item was bought.
            if (consumable) {
                try {
                    code = service.consumePurchase(API_VERSION, activity.getPackageName(), item.purchaseToken);
                } catch (RemoteException e) {
                    buyListener.onBuyProductFailed(InAppError.LOCAL_CANT_CONNECT_TO_IAB_SERVICE);
                    return;
                }
            }
            // For a non-consumable buy, code is still RESPONSE_OK here.
            if (code == RESPONSE_OK) {
                buyListener.onBuyProductSucceed(item);
            } else {
                buyListener.onBuyProductFailed(InAppError.fromCode(code));
            }
        }
    }

    /**
     * Unbinds the service; call it when the Activity is destroyed.
     */
    public void onActivityDestroy() {
        // Unbinds only an accepted bind, and only once; service is cleared here because
        // unbindService does not lead to onServiceDisconnected.
        if (bound) {
            activity.unbindService(connection);
            bound = false;
        }
        service = null;
    }
}
