package com.dorvora.android.acmobileandroidzebra.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * <p>
 * Serializes objects into strings of the letters 'a' to 'p', one letter per 4 bits,
 * and back.
 * </p>
 */
public final class LetterCodec {

    /**
     * encodeLetters()
     *
     * @param bytes the byte array
     * @return String of letters 'a' to 'p', two per byte
     */
    public static String encodeLetters(byte[] bytes) {
        StringBuffer strbuf = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            // Writes the high nibble first. The & 0xF is needed because a negative byte
            // sign-extends on shift. Example: 0xA5 becomes 'k' then 'f'.
            strbuf.append((char) (((bytes[i] >> 4) & 0xF) + ((int) 'a')));
            strbuf.append((char) (((bytes[i]) & 0xF) + ((int) 'a')));
        }

        return strbuf.toString();
    }

    /**
     * decodeLetters()
     *
     * @param letters a String of letters 'a' to 'p', two per byte.
     * @return byte array
     */
    public static byte[] decodeLetters(String letters) {
        // Input must be an even-length string of 'a' to 'p'. With an odd length, charAt(i + 1)
        // throws. Letters outside that range give wrong bytes without any error.
        byte bytes[] = new byte[letters.length() / 2];
        for (int i = 0; i < letters.length(); i += 2) {
            bytes[i / 2] = (byte) ((letters.charAt(i) - 'a') << 4);
            // The shifted high nibble has its low four bits clear, so adding the low nibble acts
            // as OR. The compound assignment narrows the result back to byte.
            bytes[i / 2] += (letters.charAt(i + 1) - 'a');
        }
        return bytes;
    }

    /**
     * serialize()
     *
     * @param obj an object
     * @throws IOException      if the object cannot be serialized.
     * @return the encoded String, or "" for null.
     */
    public static String serialize(Serializable obj) throws IOException {

        // A null object encodes to "", and deserialize maps "" back to null, so the round trip
        // keeps null.
        if (obj == null) return "";
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bao);
            // serialize the object
            oos.writeObject(obj);
            // close() flushes the stream's buffered block data. Calling toByteArray before it
            // could miss the tail of the data.
            oos.close();
            // return the encoded bytes
            return encodeLetters(bao.toByteArray());
        } catch (Exception e) {
            throw new IOException("Serialization error: " + e.getMessage(), e);
        }
    }

    /**
     * deserialize()
     *
     * @param str the encoded String
     * @throws IOException if the object cannot be deserialized.
     * @return the object, or null for a null or empty String.
     */
    public static Object deserialize(String str) throws IOException {
        if (str == null || str.length() == 0) return null;

        try {
            // Decoding errors, such as an odd length, happen inside the try and so surface as
            // IOException. The caller casts the result, and the serialized classes must be
            // loadable.
            ByteArrayInputStream bai = new ByteArrayInputStream(decodeLetters(str));
                    ObjectInputStream ois = new ObjectInputStream(bai);
                    return ois.readObject();
        } catch (Exception e) {
            throw new IOException("Serialization error: " + e.getMessage(), e);
        }
    }

    public static String encode(Serializable obj) throws IOException {
        return serialize(obj);
    }

    public static Object decode(String str) throws IOException {
        return deserialize(str);
    }
}
