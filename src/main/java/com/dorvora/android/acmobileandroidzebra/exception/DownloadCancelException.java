/*
 * Checked exception with an optional message; it adds no fields, so callers tell it apart by type
 * alone.
 */
package com.dorvora.android.acmobileandroidzebra.exception;

public class DownloadCancelException extends Exception {
	private static final long serialVersionUID = 7435319409274695263L;

	public DownloadCancelException() {
		super();
	}

	public DownloadCancelException(final String detailMessage) {
		super(detailMessage);
	}
}
