/*
 * Receives a login result; a screen closed without a code fails as USER_CANCELED.
 */
package ir.quavilin.iranapps.billing.helper.interfaces;

import ir.quavilin.iranapps.billing.helper.util.InAppError;

/**
 * Outcome of InAppHelper.loginUser.
 */
public interface LoginListener {
    void onLoginSucceed();

    void onLoginFailed(InAppError inAppError);
}
