/*
 * Tag kinds, each paired with a fixed integer code from 1 to 8 in declaration order and returned
 * by getInt; for example, NOTE.getInt() returns 6.
 */
package com.dorvora.android.acmobileandroidzebra.item;

public enum TagItem$TAGTYPE {
    MARK(1),
    IMPORTANT(2),
    READ_LATER(3),
    INTERESTED(4),
    SEE_THE_LIGHT(5),
    NOTE(6),
    OTHER(7),
    NOT_SYSTEM(8),
    ;
    private final int type;

    private TagItem$TAGTYPE(int type) {
      this.type = type;
    }

    public int getInt() {
      return this.type;
    }
  }
