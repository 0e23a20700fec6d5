package com.rsa.mfasecuridlib.authenticator.method;

import com.rsa.mfasecuridlib.authenticator.fido.FidoMetadata;
import com.rsa.mfasecuridlib.callback.AuthenticatorCallback;

/**
 * This class is an abstract class to model a MFA FIDO key authentication method.
 * It has methods to initialize the FIDO Key authentication method
 */
abstract public class MfaFidoKeyAuthMethod extends FidoKeyAuthMethod {

    /**
     * Hands the metadata straight to the FidoKeyAuthMethod constructor; this class adds no state
     * of its own.
     */
    public MfaFidoKeyAuthMethod (FidoMetadata metadata) {
        super(metadata);
    }


    /**
     * Returns nothing, so any outcome reaches the caller only through the callback.
     */
    abstract public void initializeFido(AuthenticatorCallback callback);

    abstract public void initializeFido(long dropFreshness, AuthenticatorCallback callback);

    /**
     * Checks if a FIDO authentication key is initialized.
     * @return Boolean true if there is a FIDO Key initialized otherwise false
     */
    abstract public boolean isFidoInitialized();


}
