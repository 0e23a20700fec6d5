/*
 * Runs one device integrity attestation through the Play services SafetyNet client and reports the
 * outcome to an IRootListener. getAttestation checks that Play services is available.
 * sendSafetyNetRequest then builds and stores a request with a fresh nonce and submits the nonce
 * with the API key. The success callback checks the returned JWS's certificate chain and
 * signature, parses its payload and compares it with the stored request before passing on the
 * basic integrity flag.
 */
package com.rsa.unified.rootdetection;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;

import com.rsa.unified.rootdetection.exception.SafetyNetException;
import com.rsa.unified.rootdetection.model.SafetyNetRequest;
import com.rsa.unified.rootdetection.model.SafetyNetResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import com.fasterxml.jackson.databind.DeserializationFeature;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The Class SafetyNetCommand.
 */
public class SafetyNetCommand {

	/**
	 * A compact JWS has exactly three dot-separated parts: header, payload and signature.
	 */
	private static final int NUM_JWT_PARTS = 3;

	private static final String ATTESTATION_HOST = "attest.android.com";

	/**
	 * Validating response and notifying appropriate success or failure event to user
	 */
	private OnSuccessListener<SafetyNetApi.AttestationResponse> onSafetyNetSuccess = new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
		@Override
		public void onSuccess(SafetyNetApi.AttestationResponse result) {

			String response = result.getJwsResult();
			
			// A null or empty JWS string cannot be parsed, so it is reported as an error at once.
			if (TextUtils.isEmpty(response)) {
				rootListener.onError();
				return;
			}

			// parseJWS returns null when the format, chain or signature check fails; the validator
			// rejects null, so these cases also end in onError.
			SafetyNetResponse safetyNetResponse = parseJWS(response);
			
			// Compares against the request stored by sendSafetyNetRequest, so nonce, package name
			// and certificate digests must match what was sent.
			if (SafetyNetValidator.validateSafetyNetResponsePayload(
					safetyNetRequest, safetyNetResponse)) {
				
				boolean basicIntegrity = safetyNetResponse.isBasicIntegrity();
				
				rootListener.onSuccess(basicIntegrity);
				
			} else {
				
				rootListener.onError();
			}
		}
	};
	private final Context context;

	private IRootListener rootListener;
	private final String safetyNetKey;

	/**
	 * Written by sendSafetyNetRequest before the attestation call and read later by the success
	 * callback.
	 */
	private SafetyNetRequest safetyNetRequest;

	private OnFailureListener failureListener = new OnFailureListener() {
		@Override
		public void onFailure(Exception e) {

			rootListener.onError();
		}
	};

	// Parse JSON response string into a SafetyNetResponse object. null returned if there is an
	// error parsing the response string into a SafetyNetResponse object.
	private SafetyNetResponse getSafetyNetResponse(String response) {
		
		SafetyNetResponse attestationResult = null;
		
		if (!TextUtils.isEmpty(response)) {

			ObjectMapper mapper = new ObjectMapper();

			// Allow jackson to ignore the properties which are not part of the class
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			try {
				attestationResult = mapper.readValue(response,
						SafetyNetResponse.class);
			} catch (Exception e) {
				return null;
			}
		}
		
		return attestationResult;
	}
	
	public SafetyNetCommand (String safetyNetKey, final Context context, final IRootListener rootListener) {
		
		this.context = context;
		this.rootListener = rootListener;
		this.safetyNetKey = safetyNetKey;
	}

	private SafetyNetResponse parseJWS(String jws) {
		
		SafetyNetResponse safetyNetResponse = null;
		
    	// split takes a regex, hence the escaped dot; a string with any other part count leaves
    	// the result null.
    	final String[] parts = jws.split("\\.");
        if (parts.length == NUM_JWT_PARTS) {
			final String header = new String(Base64.decode(parts[0], Base64.DEFAULT));
			final String jwtPayloadStr = new String(Base64.decode(parts[1],
					Base64.DEFAULT));
			// The payload is parsed only after the header's chain and the signature check out.
			if (isSignedByAttestationService(header, parts)) {
				safetyNetResponse = getSafetyNetResponse(jwtPayloadStr);
			}
		}
		
		return safetyNetResponse;
	}

	// The JWS must be signed with the key of the first certificate of its header's x5c chain, a
	// chain that the device trusts and whose first certificate is issued to the attestation host.
	private static boolean isSignedByAttestationService(String header, String[] parts) {
		try {
			// The x5c entries are Base64 DER certificates decoded in order, so chain[0] is the
			// signing certificate.
			JSONArray x5c = new JSONObject(header).getJSONArray("x5c");
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			X509Certificate[] chain = new X509Certificate[x5c.length()];
			for (int i = 0; i < chain.length; i++) {
				chain[i] = (X509Certificate) factory.generateCertificate(
						new ByteArrayInputStream(Base64.decode(x5c.getString(i), Base64.DEFAULT)));
			}
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trusted roots;
			// checkServerTrusted throws if the chain does not lead to one, which lands in the
			// catch.
			trust.init((KeyStore) null);
			((X509TrustManager) trust.getTrustManagers()[0]).checkServerTrusted(chain, "RSA");

			boolean issuedToHost = false;
			Collection<List<?>> names = chain[0].getSubjectAlternativeNames();
			if (names != null) {
				for (List<?> name : names) {
					// Each entry is a [type, value] pair and type 2 is a DNS name, so the flag is
					// set when any DNS entry equals the attestation host.
					issuedToHost |= Integer.valueOf(2).equals(name.get(0)) && ATTESTATION_HOST.equals(name.get(1));
				}
			}

			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(chain[0].getPublicKey());
			// The signed input is the raw header and payload text joined by a dot, not their
			// decoded bytes; the signature part is Base64url, hence URL_SAFE.
			signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
			return issuedToHost && signature.verify(Base64.decode(parts[2], Base64.URL_SAFE));
		} catch (Exception e) {
			// Any JSON, certificate, trust or signature failure counts as not signed.
			return false;
		}
	}
	
	private void sendSafetyNetRequest() {

		try {

			this.safetyNetRequest = SafetyNetRequest.buildRequest(context);
			// The nonce stays as Base64 text for later comparison, while the API takes its raw
			// bytes.
			byte[] nonce = Base64.decode(safetyNetRequest.getNonce(), Base64.DEFAULT);


			// Results arrive asynchronously on the registered listeners, so this returns before
			// the outcome is known.
			SafetyNet.getClient(context).attest(nonce, safetyNetKey)
					.addOnSuccessListener(onSafetyNetSuccess)
					.addOnFailureListener(failureListener);
			
		} catch (SafetyNetException e) {
			this.rootListener.onError();
		}
	}
	
	public void getAttestation() {
		
		// Unless Play services reports SUCCESS, no attestation is attempted and the listener gets
		// onError.
		if (GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(this.context) == ConnectionResult.SUCCESS) {
			//Call SafetyNet Attestation API
			sendSafetyNetRequest();
		} else {
			this.rootListener.onError();
		}
	}

}
