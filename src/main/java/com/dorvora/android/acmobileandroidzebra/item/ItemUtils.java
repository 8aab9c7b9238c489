/*
 * A final class with no members, so it offers no helpers and cannot be subclassed.
 */
package com.dorvora.android.acmobileandroidzebra.item;

public final class ItemUtils {
}
