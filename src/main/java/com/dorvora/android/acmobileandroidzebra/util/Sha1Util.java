/*
 * Hashes a string's bytes, taken in the platform default charset, with SHA-1 and returns the
 * 20-byte digest as a 40-character hex string.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

public class Sha1Util {
    public static String sha1Hash(String toHash) throws NoSuchAlgorithmException {
        String hash = null;
        MessageDigest digest = MessageDigest.getInstance("SHA1");
        digest.update(toHash.getBytes());
        byte[] sha1hash = digest.digest();
        // Two hex characters per digest byte; commons-codec Hex emits lowercase digits by default.
        byte[] encoded = new Hex().encode(sha1hash);
        hash = new String(encoded);
        return hash;
    }
}
