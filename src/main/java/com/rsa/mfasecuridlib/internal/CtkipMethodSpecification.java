package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.authenticator.request.specification.OtpAuthMethodSpecification;

/**
 * A token to be issued by a provisioning server: a {@code mfatoken://ctkip} link (see
 * CtfUriValidator) with its password. The cloud client provisions it.
 */
public class CtkipMethodSpecification extends OtpAuthMethodSpecification {
    public final String ctkipFile;
    public final String password;
    public final boolean useEnvDetails;

    public CtkipMethodSpecification(String ctkipFile, String password, boolean useEnvDetails) {
        this.ctkipFile = ctkipFile;
        this.password = password;
        this.useEnvDetails = useEnvDetails;
    }
}
