/*
 * Result listener: onError receives an integer code, while onSuccess receives nothing.
 */
package com.rsa.mfasecuridlib.callback;

public interface AuthChallengeResponseCallback {
    void onError(int code);

    void onSuccess();
}
