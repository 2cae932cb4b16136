package ir.quavilin.iranapps.billing.unityhelper.result;

import ir.quavilin.iranapps.billing.helper.model.PurchaseItem;
import ir.quavilin.iranapps.billing.helper.util.InAppError;

/**
 * Result of a purchase attempt, handed to Unity. Exactly one of item and error is set, chosen by
 * the factory used; success tells which one to read.
 */
@SuppressWarnings("FieldCanBeLocal")
public class IabBuyResult {
    /**
     * True if the purchase succeeded, false otherwise
     */
    boolean success;

    /**
     * Purchase Item that is bought. Null if {@code success} is false
     */
    PurchaseItem item;

    /**
     * In-App Error to describe the reason of failure.
     * Null if {@code success} is true
     */
    InAppError error;

    /**
     * Create a successful {@link IabBuyResult} with given {@link PurchaseItem}
     *
     * @param item {@link PurchaseItem} that is bought
     * @return {@link IabBuyResult}
     */
    public static IabBuyResult createSuccess(PurchaseItem item) {
        IabBuyResult buyResult = new IabBuyResult();
        buyResult.item = item;
        buyResult.success = true;
        // Set explicitly so the failure field stays null on success, matching the documented
        // contract even though a new object already starts with null.
        buyResult.error = null;

        return buyResult;
    }

    /**
     * Create a failed {@link IabBuyResult} with given {@link InAppError}
     *
     * @param error {@link InAppError} that describe the reason of failure
     * @return {@link IabBuyResult}
     */
    public static IabBuyResult createFailed(InAppError error) {
        IabBuyResult buyResult = new IabBuyResult();
        // Item stays null on failure, so readers must check success before using it.
        buyResult.item = null;
        buyResult.success = false;
        buyResult.error = error;

        return buyResult;
    }
}
