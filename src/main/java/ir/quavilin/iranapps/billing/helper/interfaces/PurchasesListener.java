/*
 * Receives the owned purchases, each pairing a product id with its parsed purchase, plus the
 * service's continuation token, which may be null.
 */
package ir.quavilin.iranapps.billing.helper.interfaces;

import ir.quavilin.iranapps.billing.helper.model.PurchaseData;
import ir.quavilin.iranapps.billing.helper.util.InAppError;

import java.util.ArrayList;

/**
 * Outcome of InAppHelper.getPurchases.
 */
public interface PurchasesListener {
    void onGotPurchases(ArrayList<PurchaseData> purchases, String continuationToken);

    void onFailedGettingPurchases(InAppError inAppError);
}
