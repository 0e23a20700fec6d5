package com.rsa.mfasecuridlib.authenticator.report;

import com.rsa.mfasecuridlib.callback.AuthenticatorCallback;
import com.rsa.mfasecuridlib.model.MfaStatus;
import com.rsa.mfasecuridlib.model.report.MfaAuthReportStatus;

import java.util.concurrent.Future;

/**
 * The AuthenticatorReporting interface works hand in hand with the Authenticator to provide the functionality
 * to report the status of the SDK.
 */
public interface AuthenticatorReporting {

    /**
     * Report the status of the SDK.
     *
     * @param authReportStatus An enum representing the status of the SDK.
     * @param callback         The Callback.
     * @return A future for canceling or waiting on the operation.
     */
    public Future<MfaStatus> reportStatus(MfaAuthReportStatus authReportStatus, AuthenticatorCallback callback);

}
