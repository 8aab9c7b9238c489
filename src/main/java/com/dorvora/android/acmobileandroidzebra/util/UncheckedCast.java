/*
 * Unchecked generic cast; a type mismatch surfaces later as ClassCastException where the result is
 * used.
 */
package com.dorvora.android.acmobileandroidzebra.util;

public class UncheckedCast {
    public static <T> T cast(final Object obj) {
        return (T)obj;
    }
}
