package com.rsa.unified.rootdetection.model;

/**
 * The Class SafetyNetResponse: the payload of the attestation's JWS, read by Jackson.
 */
public class SafetyNetResponse {

	/** The nonce of the request, Base64. */
	private String nonce;
	/** The apk package name. */
	private String apkPackageName;
	/** The apk certificate digest sha256, Base64 each. */
	private String[] apkCertificateDigestSha256;
	/** Whether the device passed the basic integrity check. */
	private boolean basicIntegrity;

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public String getApkPackageName() {
		return apkPackageName;
	}

	public void setApkPackageName(String apkPackageName) {
		this.apkPackageName = apkPackageName;
	}

	public String[] getApkCertificateDigestSha256() {
		return apkCertificateDigestSha256;
	}

	public void setApkCertificateDigestSha256(String[] apkCertificateDigestSha256) {
		this.apkCertificateDigestSha256 = apkCertificateDigestSha256;
	}

	public boolean isBasicIntegrity() {
		return basicIntegrity;
	}

	public void setBasicIntegrity(boolean basicIntegrity) {
		this.basicIntegrity = basicIntegrity;
	}
}
