/*
 * Two link relation kinds, ALTERNATE and ENCLOSURE, carrying no extra data.
 */
package com.dorvora.android.acmobileandroidzebra.item;

public enum TaggedLinkItem$RelType { ALTERNATE, ENCLOSURE }
