/*
 * Declares two boolean hooks an implementer answers about handling back presses.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

public interface BackPressHandler {
    boolean allowsBackNavigation();

    boolean consumesBackPress();
}
