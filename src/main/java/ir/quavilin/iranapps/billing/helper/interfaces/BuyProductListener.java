/*
 * Receives the result of a buy: the purchase made, or why it failed, including a failed consume
 * after it.
 */
package ir.quavilin.iranapps.billing.helper.interfaces;

import ir.quavilin.iranapps.billing.helper.model.PurchaseItem;
import ir.quavilin.iranapps.billing.helper.util.InAppError;

/**
 * Outcome of InAppHelper.buyProduct.
 */
public interface BuyProductListener {
    void onBuyProductSucceed(PurchaseItem purchaseItem);

    void onBuyProductFailed(InAppError inAppError);
}
