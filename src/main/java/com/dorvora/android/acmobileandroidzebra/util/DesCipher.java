package com.dorvora.android.acmobileandroidzebra.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.DecoderException;

import org.apache.commons.codec.binary.Hex;

public class DesCipher {

	private static SecretKey createDesKey(String key)
			throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException {
		DESKeySpec objDesKeySpec = new DESKeySpec(key.getBytes());
		SecretKeyFactory objKeyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey objSecretKey = objKeyFactory.generateSecret(objDesKeySpec);

		return objSecretKey;
	}

	/**
	 * Decrypts an encrypted value (encoded string)
	 * 
	 * @param key
	 *            encryption key
	 * @param encrypted
	 *            value to decrypt
	 * @return decrypted value
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 * @throws DecoderException
	 * @throws UnsupportedEncodingException
	 */
	public static String decrypt(String key, String encrypted)
			throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException,
			DecoderException, UnsupportedEncodingException {
		byte[] bytePlainText = Hex.decodeHex(encrypted.toCharArray());
		SecretKey secretKey = createDesKey(key);
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		byte[] plainTextDecrypted = cipher.doFinal(bytePlainText);
		return new String(plainTextDecrypted, "UTF-8");
	}

	/**
	 * Encrypts a value
	 * 
	 * @param key
	 *            encryption key
	 * @param value
	 *            to encrypt
	 * @return encrypted value (encoded string)
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public static String encrypt(String key, String value)
			throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		SecretKey secretKey = createDesKey(key);
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		byte[] encrypted = cipher.doFinal(value.getBytes());
		return new String(Hex.encodeHex(encrypted));
	}
}
