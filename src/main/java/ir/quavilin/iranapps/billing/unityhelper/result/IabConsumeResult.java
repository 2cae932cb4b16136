package ir.quavilin.iranapps.billing.unityhelper.result;

import ir.quavilin.iranapps.billing.helper.util.InAppError;

/**
 * Result of a consume request, handed to Unity.
 * Each status is listed in description
 */
@SuppressWarnings("FieldCanBeLocal")
public class IabConsumeResult {
    /**
     * Result of consume request. Possible values:
     * <ul>
     * <li>0: success</li>
     * <li>1: purchase not owned</li>
     * <li>2: create failed</li>
     * </ul>
     */
    int status;

    /**
     * Description of failure. Null if status is success or
     * purchase not owned.
     */
    InAppError error;

    /**
     * Create a successful consume result
     *
     * @return {@link IabConsumeResult}
     */
    public static IabConsumeResult createSuccess() {
        IabConsumeResult result = new IabConsumeResult();
        // Codes 0, 1 and 2 match the list on the status field; keep them in step if a new outcome
        // is added.
        result.status = 0;
        result.error = null;

        return result;
    }

    /**
     * Create a consume result to describe that consumed purchase is not owned
     *
     * @return {@link IabConsumeResult}
     */
    public static IabConsumeResult createNotOwned() {
        IabConsumeResult result = new IabConsumeResult();
        // Not owned is a distinct status with a null error, so callers cannot rely on error being
        // set whenever status is not 0.
        result.status = 1;
        result.error = null;

        return result;
    }

    /**
     * Create a consume result with given {@link InAppError} that describes the failure.
     *
     * @param error {@link InAppError} that describes the failure
     * @return {@link IabConsumeResult}
     */
    public static IabConsumeResult createCreateFailed(InAppError error) {
        IabConsumeResult result = new IabConsumeResult();
        // Only this status carries an error describing the failure.
        result.status = 2;
        result.error = error;

        return result;
    }
}
