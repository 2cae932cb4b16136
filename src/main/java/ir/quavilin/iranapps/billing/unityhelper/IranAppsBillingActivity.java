/*
 * Runs one billing operation, either a purchase or a login, in a short-lived activity and then
 * closes it. onCreate reads the operation from the launch Intent extras, along with the product
 * id, payload and consumable flag for a purchase, and then builds its own InAppHelper. When that
 * helper connects, onConnectedToIABService starts the stored operation. Every outcome, including a
 * failed or lost connection, goes to the IranAppsUnityBillingHelper singleton, and then finish()
 * is called.
 */
package ir.quavilin.iranapps.billing.unityhelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ir.quavilin.iranapps.billing.helper.interfaces.BuyProductListener;
import ir.quavilin.iranapps.billing.helper.interfaces.LoginListener;
import ir.quavilin.iranapps.billing.helper.model.PurchaseItem;
import ir.quavilin.iranapps.billing.helper.util.InAppError;
import ir.quavilin.iranapps.billing.helper.util.InAppHelper;

public class IranAppsBillingActivity extends Activity implements InAppHelper.InAppHelperListener, BuyProductListener, LoginListener {
    public static final String BUNDLE_KEY_OPERATION = "IAB_OPERATION";
    public static final String BUNDLE_KEY_PRODUCT_ID = "PRODUCT_ID";
    public static final String BUNDLE_KEY_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String BUNDLE_KEY_CONSUMABLE = "CONSUMABLE";
    public static final String OPERATION_BUY = "OPERATION_BUY";
    public static final String OPERATION_LOGIN = "OPERATION_LOGIN";
    InAppHelper helper;
    String operation;
    String productId;
    String developerPayload;
    boolean consumable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Any operation other than OPERATION_BUY, including a missing one, is treated as a login
        // by every branch below.
        operation = extras.getString(BUNDLE_KEY_OPERATION);
        if (OPERATION_BUY.equals(operation)) {
            productId = getIntent().getExtras().getString(BUNDLE_KEY_PRODUCT_ID);
            developerPayload = getIntent().getExtras().getString(BUNDLE_KEY_DEVELOPER_PAYLOAD);
            consumable = getIntent().getExtras().getBoolean(BUNDLE_KEY_CONSUMABLE);
        }
        // onConnectedToIABService reads the fields above, so they are filled in before the helper
        // that triggers that callback is created.
        helper = new InAppHelper(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        helper.onActivityDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code is passed to the helper unchanged.
        helper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConnectedToIABService() {
        // The activity passes itself as the listener, so the result comes back through the success
        // and failure methods below.
        if (OPERATION_BUY.equals(operation)) {
            helper.buyProduct(productId, developerPayload, consumable, this);
        } else {
            helper.loginUser(this);
        }
    }

    @Override
    public void onCantConnectToIABService(InAppError inAppError) {
        failedOperationOnServiceConnection(inAppError);
    }

    @Override
    public void onConnectionLost() {
        // A lost connection is reported with the same error code as a failed connection attempt.
        failedOperationOnServiceConnection(InAppError.LOCAL_CANT_CONNECT_TO_IAB_SERVICE);
    }

    /**
     * A connection error is sent through the failure callback of the pending operation. The Unity
     * side therefore receives a buy or login status, not a service-connection status.
     */
    private void failedOperationOnServiceConnection(InAppError inAppError) {
        if (OPERATION_BUY.equals(operation)) {
            onBuyProductFailed(inAppError);
        } else {
            onLoginFailed(inAppError);
        }
        finish();
    }

    @Override
    public void onLoginSucceed() {
        // The singleton's listener methods turn the result into JSON and send it to Unity.
        // finish() then closes this one-shot activity.
        IranAppsUnityBillingHelper.getInstance().onLoginSucceed();
        finish();
    }

    @Override
    public void onLoginFailed(InAppError inAppError) {
        IranAppsUnityBillingHelper.getInstance().onLoginFailed(inAppError);
        finish();
    }

    @Override
    public void onBuyProductSucceed(PurchaseItem purchasedItem) {
        IranAppsUnityBillingHelper.getInstance().onBuyProductSucceed(purchasedItem);
        finish();
    }

    @Override
    public void onBuyProductFailed(InAppError inAppError) {
        IranAppsUnityBillingHelper.getInstance().onBuyProductFailed(inAppError);
        finish();
    }
}
