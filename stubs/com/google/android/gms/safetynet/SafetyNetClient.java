/*
 * Stand-in for Play services' SafetyNet attestation (the service is switched off and can't be had
 * here). attest() attests this device as the service did: a JWS signed RS256 with a key of this
 * process, whose header's x5c holds that key's certificate for attest.android.com, issued by this
 * process's root (rootCertificate(), which a device trusting the service trusts), and whose payload
 * echoes the request's nonce, names the calling package and the SHA-256 digests of its signing
 * certificates, and gives basicIntegrity from the device's root signs (devicecheck.DeviceState).
 * Like the service it refuses a missing API key or a nonce shorter than 16 bytes; the task then
 * fails.
 */
package com.google.android.gms.safetynet;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import devicecheck.DeviceState;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class SafetyNetClient {
    private static final int MIN_NONCE_LENGTH = 16;
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    private static final String ROOT = "CN=Attestation Root";
    private static KeyPair signingKey;
    private static X509Certificate signingCertificate;
    private static X509Certificate rootCertificate;
    private final Context context;

    SafetyNetClient(Context context) {
        this.context = context;
    }

    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        TaskCompletionSource<SafetyNetApi.AttestationResponse> source = new TaskCompletionSource<>();
        if (apiKey == null || apiKey.isEmpty()) {
            source.setException(new IllegalArgumentException("API key missing"));
        } else if (nonce == null || nonce.length < MIN_NONCE_LENGTH) {
            source.setException(new IllegalArgumentException("Nonce shorter than " + MIN_NONCE_LENGTH + " bytes"));
        } else {
            try {
                source.setResult(new SafetyNetApi.AttestationResponse(jws(nonce)));
            } catch (Exception e) {
                source.setException(e);
            }
        }
        return source.getTask();
    }

    private String jws(byte[] nonce) throws Exception {
        String packageName = context.getPackageName();
        JSONArray digests = new JSONArray();
        Signature[] signatures = context.getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        for (Signature signature : signatures == null ? new Signature[0] : signatures) {
            digests.put(Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()), Base64.NO_WRAP));
        }
        JSONObject payload = new JSONObject()
                .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                .put("timestampMs", System.currentTimeMillis())
                .put("apkPackageName", packageName)
                .put("apkCertificateDigestSha256", digests)
                .put("basicIntegrity", !DeviceState.isRooted());
        PrivateKey key = key().getPrivate();
        JSONArray x5c = new JSONArray().put(Base64.encodeToString(signingCertificate.getEncoded(), Base64.NO_WRAP));
        String signed = part(new JSONObject().put("alg", "RS256").put("x5c", x5c).toString()) + "." + part(payload.toString());
        java.security.Signature rsa = java.security.Signature.getInstance("SHA256withRSA");
        rsa.initSign(key);
        rsa.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + Base64.encodeToString(rsa.sign(), FLAGS);
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    /** The root that issued the attestation certificate. */
    public static X509Certificate rootCertificate() throws Exception {
        key();
        return rootCertificate;
    }

    private static synchronized KeyPair key() throws Exception {
        if (signingKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair root = generator.generateKeyPair();
            rootCertificate = certificate(ROOT, root.getPublic(), root.getPrivate(), null);
            signingKey = generator.generateKeyPair();
            signingCertificate = certificate("CN=attest.android.com", signingKey.getPublic(), root.getPrivate(), "attest.android.com");
        }
        return signingKey;
    }

    /** A certificate issued by the root: a CA's when host is null, else one for that host. */
    private static X509Certificate certificate(String subject, PublicKey key, PrivateKey rootKey, String host) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setSubjectDN(new X500Principal(subject));
        generator.setIssuerDN(new X500Principal(ROOT));
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60_000L));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 86_400_000L));
        generator.setPublicKey(key);
        generator.setSignatureAlgorithm("SHA256withRSA");
        generator.addExtension(Extension.basicConstraints, true, new BasicConstraints(host == null));
        if (host != null) {
            generator.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, host)));
        }
        return generator.generate(rootKey);
    }
}
