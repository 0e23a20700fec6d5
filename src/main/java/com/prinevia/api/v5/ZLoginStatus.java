package com.prinevia.api.v5;

/** Login state of the SDK. */
public enum ZLoginStatus {
    LOGGED_OUT,
    LOGGED_IN
}
