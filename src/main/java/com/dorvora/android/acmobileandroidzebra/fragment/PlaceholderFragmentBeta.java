/*
 * Declares an empty final class with no fields or methods.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

public final class PlaceholderFragmentBeta {
}
