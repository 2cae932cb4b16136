package ir.quavilin.iranapps.billing.helper.util;

/**
 * Why a call failed: the service could not be reached, or the failure code that it answered
 * (in-app billing v3 numbers).
 */
public enum InAppError {
    /**
     * Not a service code: stands for a failed bind or a RemoteException.
     */
    LOCAL_CANT_CONNECT_TO_IAB_SERVICE(-1),
    USER_CANCELED(1),
    BILLING_UNAVAILABLE(3),
    ITEM_UNAVAILABLE(4),
    DEVELOPER_ERROR(5),
    ERROR(6),
    ITEM_ALREADY_OWNED(7),
    ITEM_NOT_OWNED(8);

    final int code;

    InAppError(int code) {
        this.code = code;
    }

    /**
     * The error of a response code; a code that has no constant of its own is an ERROR.
     */
    public static InAppError fromCode(int code) {
        // Linear search is fine with eight constants.
        for (InAppError error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        // Covers codes with no constant of their own, such as 2, and any unknown code.
        return ERROR;
    }
}
