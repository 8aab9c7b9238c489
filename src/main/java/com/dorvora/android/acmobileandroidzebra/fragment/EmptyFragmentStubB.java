/*
 * Second empty final class, also without any members.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

public final class EmptyFragmentStubB {
}
