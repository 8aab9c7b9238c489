/*
 * Checked exception for account problems that carries a numeric error code alongside its message.
 * showErrorDialog turns that code into a localized message and shows it on the given activity.
 */
package com.dorvora.android.acmobileandroidzebra.exception;

import android.app.Activity;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

public class InvalidAccountException extends Exception {
	private static final long serialVersionUID = 4881482075252048417L;
	public final int errorCode;

	public InvalidAccountException(final int errorCode, final String detailMessage,
			final Throwable throwable) {
		super(detailMessage, throwable);
		this.errorCode = errorCode;
	}

	public InvalidAccountException(final int errorCode, final String detailMessage) {
		super(detailMessage);
		this.errorCode = errorCode;
	}

	/**
	 * Codes 1001 through 1004 and -11 have dedicated strings; any other code, for example 5, falls
	 * back to account_is_wrong.
	 */
	private static int getMessageResId(InvalidAccountException invalidAccountException){
		switch (invalidAccountException.errorCode){
		case -11:
			return R.string.authorization_failed;
		case 1001:
			return R.string.password_enter;
		case 1002:
			return R.string.id_enter;
		case 1003:
			return R.string.server_connection_failed;
		case 1004:
			return R.string.id_password_enter;
		default:
			return R.string.account_is_wrong;
		}
	}
	public static void showErrorDialog(final Activity activity,
			final InvalidAccountException invalidAccountException) {
		// Nothing is shown when the activity is unavailable or the exception is null, so callers
		// can pass either without checking.
		if (!CampusUtils.isActivityUnavailable(activity) && invalidAccountException != null) {
			CampusUtils
					.showMessage(
							activity,
							activity.getString(getMessageResId(invalidAccountException)));
		}
	}
}
