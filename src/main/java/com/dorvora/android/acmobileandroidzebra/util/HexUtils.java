/*
 * Converts a hex string to bytes, two digits per byte, e.g. "0aff" gives {0x0a, -1}.
 */
package com.dorvora.android.acmobileandroidzebra.util;

public class HexUtils {
    public static byte[] hexToBytes(String str) {
        byte[] bytes = new byte[str.length()/2];
        for (int i=0; i < str.length(); i += 2) {
            bytes[i/2] = (byte)Integer.parseInt(str.substring(i, i + 2), 16);
        }

        return bytes;
    }
}
