/*
 * Declares an empty final class that has no declared members.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

public final class SpareAdapterStub {

}
