/*
 * Receives the parsed details of the products the service knew, or the failure code it answered.
 */
package ir.quavilin.iranapps.billing.helper.interfaces;

import ir.quavilin.iranapps.billing.helper.model.Product;
import ir.quavilin.iranapps.billing.helper.util.InAppError;

import java.util.ArrayList;

/**
 * Outcome of InAppHelper.getSkuDetails.
 */
public interface SkuDetailListener {
    void onGotSkus(ArrayList<Product> skus);

    void onFailedGettingSkus(InAppError inAppError);
}
