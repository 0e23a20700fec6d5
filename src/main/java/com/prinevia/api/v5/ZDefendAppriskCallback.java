package com.prinevia.api.v5;

/** Receives an app-risk lookup result on the main thread. */
public interface ZDefendAppriskCallback {
    void onAppriskResult(ZDefendAppriskResult result);
}
