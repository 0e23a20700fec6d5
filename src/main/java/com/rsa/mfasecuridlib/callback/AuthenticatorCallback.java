/*
 * Listener with three outcomes: an integer error code, integer progress updates, or an
 * Authenticator on success.
 */
package com.rsa.mfasecuridlib.callback;

import com.rsa.mfasecuridlib.authenticator.Authenticator;

public interface AuthenticatorCallback {
    void onError(int code);

    void onProgress(int progress);

    void onSuccess(Authenticator authenticator);
}
