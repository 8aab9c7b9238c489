package crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests: {@link #digest} gives the raw 16 bytes, {@link #hash} their lower-case hex form.
 * The sign-in response and the viewing-record checksums are built from {@link #hash}.
 */
public class Hashing {

    public static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] digest(String text) {
        return digest(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String hash(String text) {
        return hash(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String hash(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
