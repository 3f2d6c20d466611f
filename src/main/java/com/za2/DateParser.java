/*
 * Tries each pattern in turn with a fresh, strict, US-locale SimpleDateFormat and returns the
 * first date that parses.
 */
package com.za2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that feeds give: RFC 822 ("Mon, 07 Dec 2026 10:00:00 +0000"), ISO 8601 or a
 * plain year.
 */
public class DateParser {
    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd", "yyyy"};

    /**
     * Returns null when the text matches none of the patterns.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // The first pattern that parses wins, and parsing need not consume the whole text, so
        // fuller patterns come before shorter ones such as "yyyy" that would match only a prefix.
        for (String pattern : PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // Strict parsing rejects out-of-range fields such as day 32 instead of rolling
                // them into the next month.
                format.setLenient(false);
                return format.parse(text.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
