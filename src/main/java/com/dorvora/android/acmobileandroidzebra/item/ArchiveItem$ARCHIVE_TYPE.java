/*
 * Enumerates three archive kinds; their ordinals follow the declaration order.
 */
package com.dorvora.android.acmobileandroidzebra.item;

public enum ArchiveItem$ARCHIVE_TYPE {
        MEMO(),DRAFT(),MARK()
    }
