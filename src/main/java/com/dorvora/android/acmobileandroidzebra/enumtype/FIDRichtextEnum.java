/*
 * Each constant holds a fixed list of id strings. PROD carries eight and STAG and DEV one each,
 * and getValues exposes them for membership checks.
 */
package com.dorvora.android.acmobileandroidzebra.enumtype;

import java.util.Arrays;
import java.util.List;

public enum FIDRichtextEnum {

    PROD("305417", "307142", "307259", "307143", "307141", "307281", "307965", "310033"),
    STAG("301138"),
    DEV("156269");

    FIDRichtextEnum(String... allowFID) {
        // Arrays.asList gives a fixed-size list, so calling add or remove on the result of
        // getValues throws UnsupportedOperationException.
        values = Arrays.asList(allowFID);
    }

    private List<String> values;

    public List<String> getValues() {
        return values;
    }

}
