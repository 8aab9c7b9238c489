package com.dorvora.android.acmobileandroidzebra.util;

import org.joda.time.DateTime;

/**
 * Current-time stamps in the forms the server sends.
 */
public class TimeUtil {

    /**
     * The current local time in ISO 8601 with its offset, e.g. "2024-04-01T09:30:00.000+09:00",
     * which is how the server writes read_time.
     */
    public static String isoTimestamp() {
        return new DateTime().toString();
    }
}
