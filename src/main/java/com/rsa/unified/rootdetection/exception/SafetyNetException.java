package com.rsa.unified.rootdetection.exception;

/**
 * Always thrown if something goes wrong, to pass necessary information to the
 * client.
 */
public class SafetyNetException extends Exception {
	private static final long serialVersionUID = 2246784530057450147L;

	/**
	 * Construct a new SafetyNetException with a detail message.
	 * 
	 * @param message
	 *            The detail message.
	 */
	public SafetyNetException(String message) {
		super(message);
	}

	/**
	 * Construct a new SafetyNetException with a detail message and a cause.
	 * 
	 * @param message
	 *            The detail message.
	 * @param e
	 *            The throwable exception that caused this one to be constructed.
	 */
	public SafetyNetException(String message, Throwable e) {
		super(message, e);
	}

	/** Construct a new SafetyNetException. */
	public SafetyNetException() {
	}

}
