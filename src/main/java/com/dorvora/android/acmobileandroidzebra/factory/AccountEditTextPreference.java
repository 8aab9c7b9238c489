/*
 * An EditTextPreference whose getText decrypts the stored value with DesCipher and a fixed key.
 * Its static encrypt and decrypt helpers are used elsewhere to store account values in encrypted
 * form. setText stores its argument unchanged, so getText decrypts whatever was saved, with no
 * encryption in between.
 */
package com.dorvora.android.acmobileandroidzebra.factory;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.DesCipher;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;

public class AccountEditTextPreference extends EditTextPreference {
  @SuppressWarnings("deprecation")
  public AccountEditTextPreference(Context ctxt, AttributeSet attrs) {
    super(ctxt, attrs);
  }

  public AccountEditTextPreference(Context ctxt, AttributeSet attrs, int defStyle) {
    super(ctxt, attrs, defStyle);
  }

  /**
   * Returns the DesCipher plaintext, or null when any listed exception is thrown. The exception is
   * only logged, so callers must handle null.
   */
  public static String decrypt(String stringToDecrypt) {
    String strData = null;
    try {
      strData = DesCipher.decrypt("ENCRYPT_KEY_PLACEHOLDER", stringToDecrypt);
    } catch (InvalidKeyException | IllegalBlockSizeException | NoSuchAlgorithmException
        | BadPaddingException | NoSuchPaddingException | DecoderException | UnsupportedEncodingException | InvalidKeySpecException e) {
      AppLog.errorThrowable(e.getMessage(), e);
    }
    return strData;
  }

  /**
   * Mirrors decrypt: returns the ciphertext, or null after logging when DesCipher throws. Its
   * catch list has no decoding or encoding exceptions.
   */
  public static String encrypt(String stringToEncrypt) {
    String strData = null;
    try {
      strData = DesCipher.encrypt("ENCRYPT_KEY_PLACEHOLDER", stringToEncrypt);
    } catch (InvalidKeyException | IllegalBlockSizeException | NoSuchAlgorithmException
        | BadPaddingException | NoSuchPaddingException | InvalidKeySpecException e) {
      AppLog.errorThrowable(e.getMessage(), e);
    }
    return strData;
  }

  @Override public String getText() {
    String encryptedText = super.getText();
    // When nothing is stored, a fixed ciphertext is decrypted instead, so the result comes from
    // that constant rather than being null.
    if (encryptedText == null) encryptedText = "34e30b3b14a09316";

    return decrypt(encryptedText);
  }

  @Override public void setText(String text) {
    super.setText(text);
  }
}
