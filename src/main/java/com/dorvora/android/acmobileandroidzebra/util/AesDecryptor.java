/*
 * Decrypts byte arrays with AES using a key built from the digest of the constructor's secret; one
 * static Cipher serves all instances, so each decrypt reinitialises it under a class-wide lock.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import crypto.Hashing;

public class AesDecryptor {

	private static Cipher cipher;
	private Key key = null;

	static {
		try {
			cipher = Cipher.getInstance("AES");
		} catch (Exception e) {
			AppLog.warnThrowable(e.getMessage(), e);
		}
	}

	public AesDecryptor(byte[] secret) {
		key = new SecretKeySpec(Hashing.digest(secret), "AES");
	}

	public byte[] decrypt(final byte[] input) {
		try {
			synchronized (AesDecryptor.class) {
				cipher.init(Cipher.DECRYPT_MODE, key);
				return cipher.doFinal(input);
			}
		} catch (Exception e) {
			// Any failure, including a cipher left null by failed static setup, surfaces as
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

}
