/*
 * Final class with no members, so it provides nothing to call.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

public final class FragmentSettings {
}
