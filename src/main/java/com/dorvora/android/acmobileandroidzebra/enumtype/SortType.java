/*
 * Two plain sort directions, with no fields or methods.
 */
package com.dorvora.android.acmobileandroidzebra.enumtype;

public enum SortType {
    ASC,
    DESC
}
