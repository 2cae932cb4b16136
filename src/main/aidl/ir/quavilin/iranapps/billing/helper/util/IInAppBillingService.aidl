package ir.quavilin.iranapps.billing.helper.util;

import android.os.Bundle;

/**
 * The IranApps app's in-app billing service, as InAppHelper calls it. Each Bundle carries
 * RESPONSE_CODE, with the in-app billing v3 numbers (0 ok, 1 user cancelled, 3 billing unavailable,
 * 4 item unavailable, 5 developer error, 6 error, 7 already owned, 8 not owned).
 */
interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    /** skusBundle holds ITEM_ID_LIST; the answer holds DETAILS_LIST, one JSON product each. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    /** The answer holds BUY_INTENT, the store's buy screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    /** The answer holds INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST and INAPP_CONTINUATION_TOKEN. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);

    /** The answer holds LOGIN_INTENT, the store's login screen, and USER_LOGGED_IN. */
    Bundle getLoginIntent(int apiVersion, String packageName);
}
