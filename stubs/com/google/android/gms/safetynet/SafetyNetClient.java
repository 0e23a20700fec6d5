/*
 * Stand-in for Play services' SafetyNet attestation (the service is switched off and can't be had
 * here). attest() attests this device as the service did: a JWS signed RS256 with a key of this
 * process, whose payload echoes the request's nonce, names the calling package and the SHA-256
 * digests of its signing certificates, and gives basicIntegrity from the device's root signs
 * (devicecheck.DeviceState). Like the service it refuses a missing API key or a nonce shorter
 * than 16 bytes; the task then fails.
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

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;

public class SafetyNetClient {
    private static final int MIN_NONCE_LENGTH = 16;
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    private static KeyPair signingKey;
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
        String signed = part(new JSONObject().put("alg", "RS256").toString()) + "." + part(payload.toString());
        java.security.Signature rsa = java.security.Signature.getInstance("SHA256withRSA");
        rsa.initSign(key().getPrivate());
        rsa.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + Base64.encodeToString(rsa.sign(), FLAGS);
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    private static synchronized KeyPair key() throws Exception {
        if (signingKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            signingKey = generator.generateKeyPair();
        }
        return signingKey;
    }
}
