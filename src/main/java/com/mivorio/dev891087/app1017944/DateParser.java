/*
 * Tries each known pattern in turn against the trimmed text and returns the first that matches the
 * whole text. Patterns are strict, and US English names are used for days and months.
 */
package com.mivorio.dev891087.app1017944;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the dates that feeds and tags carry: RFC 822 (RSS pubDate), ISO 8601, the date of
 * embedded tags and a bare year.
 */
public class DateParser {

    /**
     * More specific forms come first; because a match must use the whole text, a shorter pattern
     * such as "yyyy" cannot take just the start of "2020-01-02".
     */
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy",
            "d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyyMMdd'T'HHmmss.SSS'Z'",
            "yyyy-MM-dd",
            "yyyyMMdd",
            "yyyy",
    };

    /**
     * The date, or null when the text is empty or in none of the known forms.
     */
    public static Date parse(String text) {
        if (text == null)
            return null;
        text = text.trim();
        if (text.length() == 0)
            return null;
        for (String pattern : FORMATS) {
            // A fresh format on each pass, since SimpleDateFormat holds state (time zone, parse
            // state) and is not thread-safe; Locale.US lets "Mon" and "Jan" parse on any device
            // language.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict, so "2020-13-01" is rejected rather than rolled over into the next year.
            format.setLenient(false);
            // A quoted 'Z' is only a literal, so the zone is set to UTC; the other patterns
            // without a zone field use the device's default zone.
            if (pattern.endsWith("'Z'"))
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // A date parsed from only part of the text is discarded, and the next pattern is
            // tried.
            if (date != null && position.getIndex() == text.length())
                return date;
        }
        return null;
    }
}
