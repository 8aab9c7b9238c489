/*
 * Five plain outcome constants, with no fields, codes or methods.
 */
package com.dorvora.android.acmobileandroidzebra.enumtype;

public enum AirSearchAuth {
    SUCCESS, EXPIRED, INVALID_AUTH_TOKEN, INVALID_URL, CONNECTION_FAILED;
}
