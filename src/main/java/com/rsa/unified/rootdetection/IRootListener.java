/*
 * Callbacks that report an integrity attestation verdict, an invalid result, or an error.
 */
package com.rsa.unified.rootdetection;

public interface IRootListener {

	void onSuccess(boolean basicIntegrity);
	void onInvalid();
	void onError();
}
