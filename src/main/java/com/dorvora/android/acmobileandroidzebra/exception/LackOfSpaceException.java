/*
 * Checked exception with an optional detail message and no extra fields.
 */
package com.dorvora.android.acmobileandroidzebra.exception;

public class LackOfSpaceException extends Exception {
	private static final long serialVersionUID = 910864500524160349L;

	public LackOfSpaceException() {
		super();
	}

	public LackOfSpaceException(final String detailMessage) {
		super(detailMessage);
	}
}
