package ir.quavilin.iranapps.billing.unityhelper.result;

import ir.quavilin.iranapps.billing.helper.model.Product;
import ir.quavilin.iranapps.billing.helper.util.InAppError;

import java.util.ArrayList;

/**
 * Result of a sku query, handed to Unity.
 * A description of error is stored in {@code error} field.
 */
public class IabGetSkuResult {
    /**
     * True on successful sku query, false otherwise
     */
    boolean success;

    /**
     * List of {@link Product} that is response of sku query
     */
    ArrayList<Product> products;

    /**
     * Description of error on failure. Null if success is true.
     */
    InAppError error;

    /**
     * Create a success result of sku request with given products data.
     *
     * @param products list of {@link Product} that holds all data returned by sibche/cafebazaar
     * @return {@link IabGetSkuResult} with given data
     */
    public static IabGetSkuResult createSuccess(ArrayList<Product> products) {
        // Exactly one of products and error is set, decided by which factory is used.
        IabGetSkuResult result = new IabGetSkuResult();
        result.success = true;
        // The products list is stored as passed, without copying or checking for null or empty.
        result.products = products;
        result.error = null;

        return result;
    }

    /**
     * Create a failed result of sku request with given description of errors.
     *
     * @param error {@link InAppError} that describes the failure
     * @return {@link IabGetSkuResult} with given description of error
     */
    public static IabGetSkuResult createFailed(InAppError error) {
        IabGetSkuResult result = new IabGetSkuResult();
        result.success = false;
        // Products is null on failure rather than an empty list.
        result.products = null;
        result.error = error;

        return result;
    }
}
