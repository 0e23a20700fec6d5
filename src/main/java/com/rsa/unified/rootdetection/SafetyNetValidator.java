package com.rsa.unified.rootdetection;

import com.rsa.unified.rootdetection.model.SafetyNetRequest;
import com.rsa.unified.rootdetection.model.SafetyNetResponse;

import java.util.Arrays;

/**
 * The Class SafetyNetValidator.
 */
public final class SafetyNetValidator {

	/**
	 * Instantiates a new safety net validator.
	 */
	private SafetyNetValidator() {
		
	}

	/**
	 * Validate safety net response payload.
	 *
	 * @param safetyNetRequest
	 *            the safety net request
	 * @param safetyNetResponse
	 *            the safety net response payload
	 * @return the boolean
	 * 
	 * Validate SafetyNetRequest and SafetyNetResponse properly, 
	 * if there is any discrepancy in validation return false
	 */
	public static boolean validateSafetyNetResponsePayload(SafetyNetRequest safetyNetRequest, SafetyNetResponse safetyNetResponse) {

		boolean isValidSafetyNetResponse = false;

		if (safetyNetRequest == null) {
			return isValidSafetyNetResponse; 
		}

		if (safetyNetResponse == null) {
			return isValidSafetyNetResponse; 
		}

		if (!safetyNetRequest.getNonce().equals(safetyNetResponse.getNonce())) {
			return isValidSafetyNetResponse; 
		}

		if (safetyNetResponse.getApkPackageName() == null
				|| !safetyNetRequest.getApkPackageName().equalsIgnoreCase(
						safetyNetResponse.getApkPackageName())) {
			return isValidSafetyNetResponse; 
		}

		if (safetyNetResponse.getApkCertificateDigestSha256() == null
				|| safetyNetResponse.getApkCertificateDigestSha256().length == 0
				|| !Arrays.equals(safetyNetRequest
						.getApkCertificateDigestSha256(), safetyNetResponse
						.getApkCertificateDigestSha256())) // The list of digests must be returned, and the whole list must match.
		{
			return isValidSafetyNetResponse; 
		}
		
		isValidSafetyNetResponse = true;

		return isValidSafetyNetResponse;
	}
}
