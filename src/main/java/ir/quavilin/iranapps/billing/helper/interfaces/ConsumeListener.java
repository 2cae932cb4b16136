/*
 * Receives a consume result; answer code 8 goes to onItemNotOwned rather than onConsumeFailed.
 */
package ir.quavilin.iranapps.billing.helper.interfaces;

import ir.quavilin.iranapps.billing.helper.util.InAppError;

/**
 * Outcome of InAppHelper.consumeProduct.
 */
public interface ConsumeListener {
    void onConsumeSucceed();

    void onItemNotOwned();

    void onConsumeFailed(InAppError inAppError);
}
