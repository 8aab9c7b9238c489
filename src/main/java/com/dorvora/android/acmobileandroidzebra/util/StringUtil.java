package com.dorvora.android.acmobileandroidzebra.util;

import android.text.Html;
import android.text.Spanned;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * String helpers shared by the whole app.
 */
public class StringUtil {

    /** Date forms the servers send; the first one that parses the whole text wins. */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
            "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd"};

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** Also counts full-width spaces (U+3000) as blank. */
    public static boolean isBlankFullWidth(String s) {
        return s == null || s.replace('\u3000', ' ').trim().length() == 0;
    }

    /** True for a non-empty run of ASCII digits, e.g. "123"; "12a", "-1" and null are not. */
    public static boolean isNumeric(String s) {
        return isNotEmpty(s) && s.matches("[0-9]+");
    }

    public static String orDefault(String s, String defaultValue) {
        return isEmpty(s) ? defaultValue : s;
    }

    public static String nullToEmpty(String s, boolean keep) {
        return s == null ? "" : s;
    }

    public static String formatTitle(String title, boolean hasMessage) {
        return nullToEmpty(title, hasMessage);
    }

    public static String trimWhitespace(String s) {
        return s == null ? "" : s.replace('\u3000', ' ').trim();
    }

    /** Unicode normalisation (NFC), so composed and decomposed input post the same text. */
    public static String normalize(String s) {
        return s == null ? "" : java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFC);
    }

    /** Drops characters that XML 1.0 does not allow. */
    public static String removeInvalidXmlChars(String s) {
        return s == null ? "" : s.replaceAll("[^\\u0009\\u000A\\u000D\\u0020-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]", "");
    }

    public static String replaceHtmlTags(String html, String replacement) {
        return html == null ? "" : html.replaceAll("<[^>]*>", replacement);
    }

    public static String stripHtml(String html) {
        return html == null ? "" : fromHtml(html).toString().trim();
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }

    public static int countChar(String s, char c) {
        int count = 0;
        if (s == null) return 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) count++;
        }
        return count;
    }

    /** The current local time in the form SQLite's datetime() reads, e.g. "2026-12-16 09:30:00". */
    public static String nowTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static Date parseDate(String text) throws ParseException {
        if (text != null) {
            for (String pattern : DATE_PATTERNS) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                java.text.ParsePosition position = new java.text.ParsePosition(0);
                Date date = format.parse(text.trim(), position);
                if (date != null && position.getIndex() == text.trim().length()) return date;
            }
        }
        throw new ParseException("Unparseable date: " + text, 0);
    }

    /** Seconds as "m:ss", or "h:mm:ss" from one hour on; null gives "0:00". */
    public static String formatDuration(Integer seconds) {
        int total = seconds == null ? 0 : Math.max(0, seconds);
        int h = total / 3600, m = (total % 3600) / 60, s = total % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }

    /** How long ago the date was, in the largest whole unit; empty for null or a future date. */
    public static String timeAgo(Date date) {
        if (date == null) return "";
        long minutes = (System.currentTimeMillis() - date.getTime()) / 60000L;
        if (minutes < 0) return "";
        if (minutes < 60) return minutes + " min ago";
        if (minutes < 24 * 60) return (minutes / 60) + " h ago";
        return (minutes / (24 * 60)) + " d ago";
    }
}
