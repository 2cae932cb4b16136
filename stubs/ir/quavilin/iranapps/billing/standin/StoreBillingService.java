// Stand-in for the IranApps app's billing service, which can't be had here: a small in-memory
// store behind the service's AIDL stub. Its buy screen answers "user cancelled" unless a test's
// own call to markPaid has paid for the product. Left out of the jar.
package ir.quavilin.iranapps.billing.standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;

import ir.quavilin.iranapps.billing.helper.util.IInAppBillingService;
import ir.quavilin.iranapps.billing.helper.util.InAppHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class StoreBillingService extends IInAppBillingService.Stub {
    static final String ACTION_BUY_SCREEN = "standin.BUY";
    static final String ACTION_LOGIN_SCREEN = "standin.LOGIN";
    private final Context context;
    private final Gson gson = new Gson();
    private final Map<String, Map<String, Object>> catalogue = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> owned = new LinkedHashMap<>();
    private final Set<String> paid = new HashSet<>();
    private boolean signedIn;
    private int orders;

    public StoreBillingService(Context context) {
        this.context = context;
    }

    public void addProduct(String productId, String title, String price, String description) {
        Map<String, Object> product = new LinkedHashMap<>();
        product.put("productId", productId);
        product.put("title", title);
        product.put("price", price);
        product.put("description", description);
        catalogue.put(productId, product);
    }

    /** Pays for the next buy of productId; only a test calls this. */
    public void markPaid(String productId) {
        paid.add(productId);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == InAppHelper.API_VERSION && InAppHelper.ITEM_TYPE_INAPP.equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList(InAppHelper.ITEM_ID_LIST)) {
            if (catalogue.containsKey(productId)) {
                details.add(gson.toJson(catalogue.get(productId)));
            }
        }
        Bundle answer = answer(0);
        answer.putStringArrayList(InAppHelper.DETAILS_LIST, details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalogue.containsKey(sku)) {
            return answer(4);
        }
        for (Map<String, Object> purchase : owned.values()) {
            if (sku.equals(purchase.get("productId"))) {
                return answer(7);
            }
        }
        Intent screen = new Intent(ACTION_BUY_SCREEN).putExtra("packageName", packageName)
                .putExtra("productId", sku).putExtra("developerPayload", developerPayload);
        Bundle answer = answer(0);
        answer.putParcelable(InAppHelper.BUY_INTENT, screen(screen));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> productIds = new ArrayList<>();
        ArrayList<String> jsons = new ArrayList<>();
        for (Map<String, Object> purchase : owned.values()) {
            productIds.add((String) purchase.get("productId"));
            jsons.add(gson.toJson(purchase));
        }
        Bundle answer = answer(0);
        answer.putStringArrayList(InAppHelper.INAPP_PURCHASE_ITEM_LIST, productIds);
        answer.putStringArrayList(InAppHelper.INAPP_PURCHASE_DATA_LIST, jsons);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    @Override
    public Bundle getLoginIntent(int apiVersion, String packageName) {
        Bundle answer = answer(0);
        answer.putBoolean(InAppHelper.USER_LOGGED_IN, signedIn);
        answer.putParcelable(InAppHelper.LOGIN_INTENT, screen(new Intent(ACTION_LOGIN_SCREEN)));
        return answer;
    }

    /**
     * What the store's screen answers to the intent it was opened with: fills data and returns the
     * result code. The login screen signs the user in; the buy screen records a paid purchase.
     */
    public int answerScreen(Intent screen, Intent data) {
        if (ACTION_LOGIN_SCREEN.equals(screen.getAction())) {
            signedIn = true;
        } else if (paid.remove(screen.getStringExtra("productId"))) {
            Map<String, Object> purchase = new LinkedHashMap<>();
            purchase.put("orderId", "order-" + ++orders);
            purchase.put("packageName", screen.getStringExtra("packageName"));
            purchase.put("productId", screen.getStringExtra("productId"));
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseToken", "token-" + orders);
            purchase.put("developerPayload", screen.getStringExtra("developerPayload"));
            owned.put("token-" + orders, purchase);
            data.putExtra(InAppHelper.INAPP_PURCHASE_DATA, gson.toJson(purchase));
        } else {
            data.putExtra(InAppHelper.RESPONSE_CODE, 1);
            return Activity.RESULT_CANCELED;
        }
        data.putExtra(InAppHelper.RESPONSE_CODE, 0);
        return Activity.RESULT_OK;
    }

    private static Bundle answer(int code) {
        Bundle answer = new Bundle();
        answer.putInt(InAppHelper.RESPONSE_CODE, code);
        return answer;
    }

    private PendingIntent screen(Intent intent) {
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
