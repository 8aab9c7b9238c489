package com.dorvora.android.acmobileandroidzebra.widget;

import java.io.Serializable;

/**
 * One subtitle track of a lecture. The key is the caption label joined with its hide flag, such
 * as "en-0", and the value is the track's URL, or its file path for a downloaded lecture. The
 * "Off" entry has no value.
 */
public class SubtitleObject implements Serializable {

    private final String key;
    private final String value;

    public SubtitleObject(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * The caption label in front of the last "-" of the key, for example "en" for "en-0". A key
     * without "-" is its own label.
     */
    public String getLanguage() {
        if (key == null) {
            return null;
        }
        int index = key.lastIndexOf("-");
        return index < 0 ? key : key.substring(0, index);
    }
}
