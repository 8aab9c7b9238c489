/*
 * IOException subtype with an optional message, so it flows through existing I/O throw and catch
 * paths.
 */
package com.dorvora.android.acmobileandroidzebra.exception;

import java.io.IOException;

public class PrgDetailException extends IOException {
	private static final long serialVersionUID = -1351192837547967154L;

	public PrgDetailException() {
		super();
	}

	public PrgDetailException(final String detailMessage) {
		super(detailMessage);
	}
}
