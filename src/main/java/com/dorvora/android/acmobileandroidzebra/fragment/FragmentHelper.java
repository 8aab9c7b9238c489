/*
 * Final class with no members, so it offers nothing to call.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

final public class FragmentHelper {
}
