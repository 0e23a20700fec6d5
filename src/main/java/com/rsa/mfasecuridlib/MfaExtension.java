package com.rsa.mfasecuridlib;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds trust managers from the platform's default TrustManagerFactory algorithm, so certificate
 * chains are checked against the platform's default trust store.
 */
public class MfaExtension {
    /**
     * Returns an array of TrustManager objects backed by the platform's default trust store
     *
     * @return TrustManager array that validates against the platform's default trust store
     */
    public static TrustManager[] getTrustAllManagers() {
        try {
            TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory load the platform's default trust store.
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (GeneralSecurityException e) {
            // Any lookup or init failure is rethrown unchecked, so callers never have to handle
            // GeneralSecurityException.
            throw new IllegalStateException(e);
        }
    }
}
