package ir.quavilin.iranapps.billing.unityhelper.result;

import ir.quavilin.iranapps.billing.helper.model.PurchaseData;
import ir.quavilin.iranapps.billing.helper.util.InAppError;

import java.util.ArrayList;

/**
 * Result of a purchases query, handed to Unity.
 * On failure, description of error is stored in {@code error} field.
 */
public class IabGetPurchasesResult {

    /**
     * True on successful purchases query, false otherwise
     */
    boolean success;

    /**
     * List of {@link PurchaseData} that is the response of purchases query
     */
    ArrayList<PurchaseData> data;

    /**
     * Continuation token to view more purchases
     */
    String continuation_token;

    /**
     * Description of error that is occurred while getting purchases. Null if success is true.
     */
    InAppError error;

    /**
     * Create a success purchases result
     *
     * @param data {@link PurchaseData} to use in creating result
     * @param continuation_token User is able to pass continuation_token to get
     * information about next purchases
     * @return success purchases result
     */
    public static IabGetPurchasesResult createSuccess(ArrayList<PurchaseData> data, String continuation_token) {
        IabGetPurchasesResult result = new IabGetPurchasesResult();
        // The list and continuation token are stored as given, with no copy and no null check, so
        // a null list or token passes straight through.
        result.success = true;
        result.data = data;
        // Passing this token back to a later query is how the next page of purchases is fetched;
        // it may be null when there are no more.
        result.continuation_token = continuation_token;
        result.error = null;

        return result;
    }

    /**
     * Create failed purchases result
     *
     * @param error {@link InAppError} that describes the failure.
     * @return failed purchases result
     */
    public static IabGetPurchasesResult createFailed(InAppError error) {
        IabGetPurchasesResult result = new IabGetPurchasesResult();
        result.success = false;
        // On failure both data and token are null, not empty, so readers must test success before
        // iterating.
        result.data = null;
        result.continuation_token = null;
        result.error = error;

        return result;
    }
}
