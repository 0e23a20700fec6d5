package com.rsa.mfasecuridlib.model;

/**
 * Outcome of an SDK operation that runs in the background: {@link #SUCCESS} or an SDK error code.
 */
public class MfaStatus {
    public static final int SUCCESS = 0;
    /** The operation needs the authentication server, which this build does not reach yet. */
    public static final int SERVER_NOT_AVAILABLE = 2501;

    private final int status;

    public MfaStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return status == SUCCESS;
    }
}
