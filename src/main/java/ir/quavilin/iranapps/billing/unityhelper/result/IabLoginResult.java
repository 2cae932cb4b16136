package ir.quavilin.iranapps.billing.unityhelper.result;

import ir.quavilin.iranapps.billing.helper.util.InAppError;

/**
 * Result of a login attempt, handed to Unity.
 * Description of failure is stored in {@code error} field.
 */
public class IabLoginResult {
    /**
     * True on successful login, false otherwise.
     */
    boolean success;
    /**
     * Description of failure if happen. Null if success is true.
     */
    InAppError error;

    /**
     * Create a successful {@link IabLoginResult}
     *
     * @return {@link IabLoginResult}
     */
    public static IabLoginResult createSuccess() {
        IabLoginResult result = new IabLoginResult();
        // The error field is not assigned here and stays at its default null, which keeps the
        // documented rule that error is null on success.
        result.success = true;

        return result;
    }

    /**
     * Create a failed {@link IabLoginResult} with given failure description data.
     *
     * @param error {@link InAppError} to describe the reason of failure in login
     * @return {@link IabLoginResult}
     */
    public static IabLoginResult createFailed(InAppError error) {
        IabLoginResult result = new IabLoginResult();
        result.success = false;
        // Error is stored as given; a null argument yields a failed result with no description.
        result.error = error;

        return result;
    }
}
