package ir.quavilin.iranapps.billing.unityhelper.result;

import ir.quavilin.iranapps.billing.helper.util.InAppError;

/**
 * Result of a billing connection attempt, handed to Unity.
 * Each status is listed in description
 */
@SuppressWarnings("FieldCanBeLocal")
public class IabConnectionResult {
    /**
     * Result of connection. Possible values:
     * <ul>
     * <li>0: success</li>
     * <li>1: failed</li>
     * <li>2: connection lost</li>
     * </ul>
     */
    int status;

    /**
     * Description of failure. Null unless status is failed
     */
    InAppError error;

    /**
     * Create success connection result
     *
     * @return connection result
     */
    public static IabConnectionResult createSuccess() {
        IabConnectionResult result = new IabConnectionResult();
        // Status codes 0, 1 and 2 are the only values set, one per factory; changing a number
        // changes what the receiving side sees.
        result.status = 0;
        result.error = null;

        return result;
    }

    /**
     * Create failed connection result with given {@link InAppError} that
     * describes the failure
     *
     * @param error {@link InAppError} object
     * @return connection result
     */
    public static IabConnectionResult createFailed(InAppError error) {
        IabConnectionResult result = new IabConnectionResult();
        // Only the failed status carries an error; success and connection lost both leave it null.
        result.status = 1;
        result.error = error;

        return result;
    }

    /**
     * Create connection result with connection lost error
     *
     * @return connection result
     */
    public static IabConnectionResult createConnectionLost() {
        IabConnectionResult result = new IabConnectionResult();
        // Connection lost is told apart from failure by status alone, since no error object is
        // attached.
        result.status = 2;
        result.error = null;

        return result;
    }
}
