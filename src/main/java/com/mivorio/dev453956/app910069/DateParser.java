package com.mivorio.dev453956.app910069;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the publish dates found in podcast data: RFC 822 dates as in RSS pubDate
 * ("Tue, 10 Jun 2003 04:00:00 GMT"), ISO 8601 date-times ("2003-06-10T04:00:00Z",
 * "2003-06-10T04:00:00+02:00"), and plain dates down to a bare year ("2003-06-10", "2003").
 */
public final class DateParser {
    /**
     * Each pattern must take the whole text, so a shorter form such as "yyyy" never matches a
     * longer date. The order only decides which pattern wins when two fit.
     */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm z",
            "EEE, d MMM yyyy",
            "d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy-MM",
            "yyyy"
    };

    private DateParser() {
    }

    /**
     * Returns null for null, empty or unparseable text. The whole text must match one pattern.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.length() == 0) {
            return null;
        }
        // ISO 8601 zones "Z" and "+hh:mm" become "+0000" and "+hhmm", which pattern Z reads on
        // every API level.
        if (s.indexOf('T') > 0) {
            // RFC 822 dates start with the day name ("Tue, ..."), and their zone never ends in "Z"
            // or "+hh:mm", so the rewrite below leaves them as they are.
            if (s.endsWith("Z")) {
                s = s.substring(0, s.length() - 1) + "+0000";
            } else if (s.matches(".*[+-]\\d\\d:\\d\\d$")) {
                // Drops the colon: "2003-06-10T04:00:00+02:00" becomes "2003-06-10T04:00:00+0200".
                s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
            }
        }
        for (String pattern : PATTERNS) {
            // SimpleDateFormat is not thread-safe, so each call makes its own.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // into the next year.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            // parse can stop early and still return a date, so trailing text would otherwise pass;
            // the index check makes this pattern fail.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }
}
