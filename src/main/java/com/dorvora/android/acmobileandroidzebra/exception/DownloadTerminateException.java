/*
 * Checked download exception with an optional message and no extra fields, told apart from others
 * by type.
 */
package com.dorvora.android.acmobileandroidzebra.exception;

public class DownloadTerminateException extends Exception {
	private static final long serialVersionUID = -444273499579329213L;

	public DownloadTerminateException() {
		super();
	}

	public DownloadTerminateException(final String detailMessage) {
		super(detailMessage);
	}
}
