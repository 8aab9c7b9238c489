/*
 * A final class with no members, so it holds no constants and cannot be subclassed.
 */
package com.dorvora.android.acmobileandroidzebra.item;

public final class ItemConstants {
}
