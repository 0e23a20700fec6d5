/*
 * Listener that reports either a list of AuthChallenge objects or an integer error code.
 */
package com.rsa.mfasecuridlib.callback;

import com.rsa.mfasecuridlib.model.AuthChallenge;

import java.util.List;

public interface AuthChallengesCallback {
    void onError(int code);

    void onSuccess(List<AuthChallenge> list);
}
