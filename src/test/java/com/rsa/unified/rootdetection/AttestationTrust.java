/*
 * Points the JVM's default TLS trust at a temporary PKCS12 store that holds only the attestation
 * client's root certificate, so connections using the default trust settings validate against that
 * root. remove clears the three system properties again.
 */
package com.rsa.unified.rootdetection;

import com.google.android.gms.safetynet.SafetyNetClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;

/** The host's part: the device trusts the attestation service's root, here the stand-in's. */
public final class AttestationTrust {
    private AttestationTrust() {
    }

    public static void install() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null input creates an empty store, which must happen before an entry can be
        // set.
        store.load(null, null);
        store.setCertificateEntry("attestation", SafetyNetClient.rootCertificate());
        File file = File.createTempFile("truststore", ".p12");
        // The temporary file is deleted when the JVM exits.
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            // The store password "trust" must match the trustStorePassword property set below.
            store.store(out, "trust".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "trust");
    }

    /** Back to the JDK's own trust store. */
    public static void remove() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }
}
