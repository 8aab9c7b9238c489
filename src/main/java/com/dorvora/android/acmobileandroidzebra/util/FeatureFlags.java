/*
 * Both checks return true unconditionally and consult no state.
 */
package com.dorvora.android.acmobileandroidzebra.util;

public class FeatureFlags {
    public static boolean isAvailable() {
        return true;
    }

    public static boolean isEnabled() {
        return true;
    }
}
