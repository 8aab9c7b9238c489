/*
 * A final class with no members, so it supplies no constants or behavior.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

public final class AdapterConstants
{
}
