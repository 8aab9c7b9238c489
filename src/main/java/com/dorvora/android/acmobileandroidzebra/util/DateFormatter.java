/*
 * Converts date and time strings between the layouts the app parses and the ones it shows. Each
 * converting method takes the same path. It returns "" on null or empty input and parses with a
 * fixed pattern, logging any ParseException through AppLog. It then formats the parsed Date with a
 * second pattern, or returns the input unchanged when parsing failed. parseIsoDateTime instead
 * returns the Date itself, or null. Every call builds its own SimpleDateFormat objects, so no
 * formatter is shared between calls or threads.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * date format convert用
 */
public class DateFormatter {

    /**
     * Parses text shaped like the pattern yyyy-MM-dd'T'HH:mm:ss+SS:SS and keeps only the date,
     * written as yyyy/MM/dd. The inner catch logs a ParseException; the outer one only sees other
     * exceptions.
     */
    public String formatDateSlash(String input) {
        if (input == null || input.equals("")) {
            return "";
        }
        String out;
        Date date = null;

        try {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SS:SS", Locale.JAPAN);
            try {
                // DateFormat.parse(String) reads from the start and may leave trailing characters
                // unread. SimpleDateFormat is lenient by default, so an out-of-range field such as
                // month 13 rolls into the next year instead of failing.
                date = sdf.parse(input);
            } catch (ParseException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }

        if (date != null) {
            // Built without a locale or time zone, the output formatter uses the device defaults.
            // The parser also runs in the default time zone, because a Locale does not set one.
            out = new SimpleDateFormat("yyyy/MM/dd").format(date);
        } else {
            out = input;
        }

        return out;
    }

    /**
     * Gives the same result as formatDateSlash for timestamps that end at the seconds, with no
     * suffix. Only ParseException is caught here, so any other exception from the parser reaches
     * the caller.
     */
    public String formatLocalDateSlash(String input) {
        if (input == null || input.equals("")) {
            return "";
        }
        String out;
        Date date = null;

        try {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.JAPAN);
            date = sdf.parse(input);
        } catch (ParseException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }

        if (date != null) {
            out = new SimpleDateFormat("yyyy/MM/dd").format(date);
        } else {
            out = input;
        }

        return out;
    }

    /**
     * Keeps the date and the time to the minute: a parsed 14:07:59 is written as 14:07 after the
     * yyyy/MM/dd date, because seconds are dropped, not rounded. Only ParseException is caught.
     */
    public String formatDateTimeSlash(String input) {
        if (input == null || input.equals("")) {
            return "";
        }

        String out;
        Date date = null;

        try {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SS:SS", Locale.JAPAN);
            date = sdf.parse(input);
        } catch (ParseException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }

        if (date != null) {
            out = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(date);
        } else {
            out = input;
        }

        return out;
    }


    /**
     * Parses a yyyy-MM-dd prefix and returns the field picked by target: 1 gives the four-digit
     * year, 2 the month and 3 the day. Any other target returns the input untouched. Because
     * parsing may stop after the day, a full timestamp is also accepted.
     */
    public String extractDatePart(String input, int target) {
        if (input == null || input.equals("")) {
            return "";
        }

        String out;
        Date date = null;

        try {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
            try {
                date = sdf.parse(input);
            } catch (ParseException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }

        if (date != null) {
            // MM and dd pad to two digits, so a month field of 7 gives "07".
            switch (target) {
                case 1:
                    out = new SimpleDateFormat("yyyy").format(date);
                    break;
                case 2:
                    out = new SimpleDateFormat("MM").format(date);
                    break;
                case 3:
                    out = new SimpleDateFormat("dd").format(date);
                    break;
                default:
                    out = input;
            }
        } else {
            out = input;
        }

        return out;
    }


    /**
     * Uses the same input pattern as formatDateSlash, but writes the date as yyyy-MM-dd.
     */
    public String formatIsoDate(String input) {
        if (input == null || input.equals("")) {
            return "";
        }

        String out;
        Date date = null;

        try {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SS:SS", Locale.JAPAN);
            try {
                date = sdf.parse(input);
            } catch (ParseException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }

        if (date != null) {
            out = new SimpleDateFormat("yyyy-MM-dd").format(date);
        } else {
            out = input;
        }

        return out;
    }


    /**
     * XXX reads an ISO 8601 offset such as +09:00 or Z, so the returned Date is the absolute
     * instant the text describes. Null comes back for empty input and for any parse failure, so
     * callers must check for it.
     */
    public Date parseIsoDateTime(String input) {
        if (input == null || input.equals("")) {
            return null;
        }

        Date date = null;

        try {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.JAPAN);
            try {
                date = sdf.parse(input);
            } catch (ParseException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }

        return date;
    }


    /**
     * Writes the full weekday name, a comma, the full month name and a two-digit day, so day 5
     * ends in "05". The names follow the device default locale, because the output formatter is
     * built without one.
     */
    public String formatWeekdayDate(String input) {
        if (input == null || input.equals("")) {
            return "";
        }

        String out;
        Date date = null;

        try {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SS:SS", Locale.JAPAN);
            try {
                date = sdf.parse(input);
            } catch (ParseException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }

        if (date != null) {
            out = new SimpleDateFormat("EEEE',' MMMM dd").format(date);
        } else {
            out = input;
        }

        return out;
    }


    /**
     * This is the only method that parses with the device default locale. The full month name must
     * be in that locale's language, so an English name can fail to parse on a device set to
     * another language, and the input then comes back unchanged. Under one locale it undoes
     * formatLongEnglishDate.
     */
    public String formatEnglishDateToIso(String input) {
        if (input == null || input.equals("")) {
            return "";
        }

        String out;
        Date date = null;

        try {
            DateFormat sdf = new SimpleDateFormat("MMMM dd',' yyyy", Locale.getDefault());
            try {
                date = sdf.parse(input);
            } catch (ParseException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }

        if (date != null) {
            out = new SimpleDateFormat("yyyy-MM-dd").format(date);
        } else {
            out = input;
        }

        return out;
    }


    /**
     * Month and day are written without zero padding, then the short weekday name in full-width
     * parentheses. So month 3, day 5 starts the text as 3月5日, and the weekday follows the device
     * locale.
     */
    public String formatJapaneseDate(String input) {
        if (input == null || input.equals("")) {
            return "";
        }

        String out;
        Date date = null;

        try {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
            try {
                date = sdf.parse(input);
            } catch (ParseException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }

        if (date != null) {
            out = new SimpleDateFormat("M月d日（E）").format(date);
        } else {
            out = input;
        }

        return out;
    }


    /**
     * Turns yyyy-MM-dd into the full month name, a two-digit day, a comma and the year, in the
     * device default locale.
     */
    public String formatLongEnglishDate(String input) {
        if (input == null || input.equals("")) {
            return "";
        }

        String out;
        Date date = null;

        try {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
            try {
                date = sdf.parse(input);
            } catch (ParseException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }

        if (date != null) {
            out = new SimpleDateFormat("MMMM dd',' yyyy").format(date);
        } else {
            out = input;
        }

        return out;
    }


    /**
     * Parses HH:mm and returns the hour for target 1 or the minute for target 2, both padded to
     * two digits. An input of 9:05 gives 09 or 05, and any other target returns the input
     * unchanged.
     */
    public String extractTimePart(String input, int target) {
        if (input == null || input.equals("")) {
            return "";
        }

        String out;
        Date date = null;

        try {
            DateFormat sdf = new SimpleDateFormat("HH:mm", Locale.JAPAN);
            try {
                date = sdf.parse(input);
            } catch (ParseException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }

        if (date != null) {
            switch (target) {
                case 1:
                    out = new SimpleDateFormat("HH").format(date);
                    break;
                case 2:
                    out = new SimpleDateFormat("mm").format(date);
                    break;
                default:
                    out = input;
            }
        } else {
            out = input;
        }

        return out;
    }


    /**
     * Keeps only HH:mm from input in formatDateSlash's pattern.
     */
    public String formatTime(String input) {
        if (input == null || input.equals("")) {
            return "";
        }

        String out;
        Date date = null;

        try {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SS:SS", Locale.JAPAN);
            try {
                date = sdf.parse(input);
            } catch (ParseException e) {
                AppLog.errorThrowable(e.getMessage(), e);
            }
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }

        if (date != null) {
            out = new SimpleDateFormat("HH:mm").format(date);
        } else {
            out = input;
        }

        return out;
    }

    /**
     * This method and the next three only forward to the longer-named methods, so any change in
     * behaviour belongs in the target method.
     */
    public String format(String input) {
        return formatDateSlash(input);
    }

    public String getDatePart(String input, int target) {
        return extractDatePart(input, target);
    }

    public String getTimePart(String input, int target) {
        return extractTimePart(input, target);
    }

    public String toDisplayDate(String input) {
        return formatLongEnglishDate(input);
    }
}
