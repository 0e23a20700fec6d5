package com.rsa.unified.rootdetection.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.rsa.unified.rootdetection.exception.SafetyNetException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The Class SafetyNetRequest.
 */

public class SafetyNetRequest {



	/** The Constant SHA256. */
	private static final String SHA256 = "SHA-256";

	/** The Constant TAG. */
	private static final String TAG = SafetyNetRequest.class.getName();
	/** The Constant SAFETYNET_NONCE_LENGTH. */
	private static final int SAFETYNET_NONCE_LENGTH = 24;
	/** The Constant FILE_BUFFER_SIZE. */
	private static final int FILE_BUFFER_SIZE = 2048;
	/** The Cryptographically strong pseudorandom data generator  algorithm */
	private static final String RNG_ALGORITHM = "CTRDRBG";
	/** The algorithm provider. */
	private static final String PROVIDER_NAME = "JsafeJCE";
	/** The nonce. */
	private String nonce;
	/** The apk package name. */
	private String apkPackageName;
	/** The apk certificate digest sha256. */
	private String[] apkCertificateDigestSha256;
	/** The apk digest sha256. */
	private String apkDigestSha256;
	/** The secure random. */
	private Random secureRandom;

	/**
	 * Instantiates a new safety net request.
	 */
	public SafetyNetRequest() {
		try {
			this.secureRandom = SecureRandom.getInstance(RNG_ALGORITHM,PROVIDER_NAME);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the request.
	 *
	 * @param context the context
	 * @return the safety net request
	 * @throws SafetyNetException the safety net exception
	 */
	public static SafetyNetRequest buildRequest(Context context)
			throws SafetyNetException {
		SafetyNetRequest safetyNetRequest = new SafetyNetRequest();

		String base64Nonce = Base64.encodeToString(safetyNetRequest
				.getRequestNonce(TAG + System.currentTimeMillis()), Base64.DEFAULT);
		String validNonce = base64Nonce.trim().replace("\n", "");

		safetyNetRequest.setNonce(validNonce);
		safetyNetRequest.setApkPackageName(context.getPackageName());
		safetyNetRequest.setApkCertificateDigestSha256(SafetyNetRequest
				.getApkCertificateHash(context));
		safetyNetRequest.setApkDigestSha256(SafetyNetRequest
				.getApkHash(context));

		return safetyNetRequest;
	}

	/**
	 * Gets the apk certificate hash.
	 *
	 * @param context the context
	 * @return the apk certificate hash
	 * @throws SafetyNetException the safety net exception
	 */
	private static String[] getApkCertificateHash(Context context)
			throws SafetyNetException {
		List<String> base64CertHashList = new ArrayList<>();
		String packageName = context.getPackageName();
		PackageManager packageManager = context.getPackageManager();

		PackageInfo packageInfo ;
	
		try {
			packageInfo = packageManager.
					getPackageInfo(packageName, PackageManager.GET_SIGNATURES);


		} catch (PackageManager.NameNotFoundException e) {
			throw new SafetyNetException(
					"Error reading the package's signing certificates", e);
		}

		if (packageInfo != null) {
			Signature[] signatures = packageInfo.signatures;
			for (Signature signature : signatures) {
				try {
					MessageDigest messageDigest = MessageDigest
							.getInstance(SHA256);
					messageDigest.update(signature.toByteArray());
					String base64CertHash = Base64.encodeToString(
							messageDigest.digest(), Base64.NO_WRAP);
					base64CertHashList.add(base64CertHash);
				} catch (NoSuchAlgorithmException e) {
					throw new SafetyNetException(
							"Exception computing signing certificate hash. Hash algorithm isn't available",
							e);
				}
			}
		}

		if (base64CertHashList.isEmpty()) {
			throw new SafetyNetException(
					"Error computing signing certificate hash. Hash list is empty.");
		}

		return base64CertHashList.toArray(new String[base64CertHashList.size()]);
	}

	/**
	 * Gets the apk hash.
	 * 
	 * @param context
	 *            the context
	 * @return the apk hash
	 * @throws SafetyNetException
	 *             the safety net exception
	 */
	private static String getApkHash(Context context)
			throws SafetyNetException {
		MessageDigest digest = null;
		String apkHash = null;
		FileInputStream fis = null;
		DigestInputStream dis = null;

		byte[] buffer = new byte[FILE_BUFFER_SIZE];

		try {
			digest = MessageDigest.getInstance(SHA256);

			fis = new FileInputStream(context.getPackageCodePath());
			dis = new DigestInputStream(fis, digest);

			while ((dis.read(buffer)) != -1) {
			}

			dis.close();
			fis.close();

			if (digest != null) {
				apkHash = Base64.encodeToString(digest.digest(),
						Base64.NO_WRAP);
			}

			if (apkHash == null) {
				throw new SafetyNetException("APK hash value is null");
			}
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new SafetyNetException(
					"Exception calculating apk hash. Hash algorithm isn't available.",
					e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (dis != null) {
					dis.close();
				}
			} catch (IOException e) {
			}
		}
		return apkHash;
	}

	/**
	 * Gets the request nonce.
	 *
	 * @param prefix the prefix
	 * @return the request nonce
	 */
	private byte[] getRequestNonce(String prefix) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] randomBytes = new byte[SAFETYNET_NONCE_LENGTH];
		secureRandom.nextBytes(randomBytes);
		try {
			bytes.write(randomBytes);
			bytes.write(prefix.getBytes());
		} catch (IOException e) {
			return null;
		}
		return bytes.toByteArray();
	}

	/**
	 * Gets the apk certificate digest sha256.
	 *
	 * @return the apk certificate digest sha256
	 */
	public String[] getApkCertificateDigestSha256() {
		return apkCertificateDigestSha256;
	}

	/**
	 * Gets the apk digest sha256.
	 *
	 * @return the apk digest sha256
	 */
	public String getApkDigestSha256() {
		return apkDigestSha256;
	}

	/**
	 * Gets the apk package name.
	 *
	 * @return the apk package name
	 */
	public String getApkPackageName() {
		return apkPackageName;
	}

	/**
	 * Gets the nonce.
	 *
	 * @return the nonce
	 */
	public String getNonce() {
		return nonce;
	}

	/**
	 * Sets the apk certificate digest sha256.
	 *
	 * @param apkCertificateDigestSha256 the new apk certificate digest sha256
	 */
	public void setApkCertificateDigestSha256(String[] apkCertificateDigestSha256) {
		this.apkCertificateDigestSha256 = apkCertificateDigestSha256;
	}

	/**
	 * Sets the apk digest sha256.
	 *
	 * @param apkDigestSha256 the new apk digest sha256
	 */
	public void setApkDigestSha256(String apkDigestSha256) {
		this.apkDigestSha256 = apkDigestSha256;
	}

	/**
	 * Sets the apk package name.
	 *
	 * @param apkPackageName the new apk package name
	 */
	public void setApkPackageName(String apkPackageName) {
		this.apkPackageName = apkPackageName;
	}

	/**
	 * Sets the nonce.
	 *
	 * @param nonce the new nonce
	 */
	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

}
