/*
 * Empty final class with no fields or methods, carrying no behavior.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

public final class PlaceholderFragmentB {
}
