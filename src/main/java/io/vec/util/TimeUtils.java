/*
 * Formats durations as clock strings and parses ISO timestamps into Dates. The two formatTime
 * overloads differ in unit: one takes milliseconds and the other seconds. formatShortTime is the
 * seconds form without the "00:" hour prefix.
 */
package io.vec.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
    /**
     * The pattern has no colons or spaces, so the result can go into a file name.
     */
    public final static String currentFileTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
    }

    /**
     * Takes milliseconds. For example, 3725000 gives hr 1 and a remainder of 125000, which splits
     * into min 2 and sec 5, so "1:02:05". The hour appears only when non-zero, and minutes and
     * seconds are padded to two digits.
     */
    public static String formatTime(long elapsedTime) {
        String format = "";
        long hr = elapsedTime / 3600000;
        long min = elapsedTime % 3600000;

        long sec = min % 60000 / 1000;
        min = min / 60000;
        if (hr > 0) {
            format = hr + ":";
        }

        if (min >= 0) {
            if (min > 9) {
                format = format + min + ":";
            } else {
                format = format + "0" + min + ":";
            }
        }

        if (sec > 9) {
            format = format + sec;
        } else {
            format = format + "0" + sec;
        }
        return format;
    }


    /**
     * Takes seconds. Under an hour, continuous adds "00:", so 125 gives "00:02:05" instead of
     * "02:05".
     */
    public static String formatTime(long elapsedTime, boolean continuous) {
        String format = "";
        long hr = elapsedTime / 3600;
        long min = elapsedTime % 3600;

        long sec = min % 60;
        min = min / 60;
        if (hr > 0) {
            format = hr + ":";
        } else if (continuous) {
            format = format + "00:";
        }

        if (min >= 0) {
            if (min > 9) {
                format = format + min + ":";
            } else {
                format = format + "0" + min + ":";
            }
        }

        if (sec > 9) {
            format = format + sec;
        } else {
            format = format + "0" + sec;
        }
        return format;
    }

    /**
     * 2011-08-31T21:38:41.315Z
     */
    public final static Date parseIsoDate(String repr) {
        // The GMT calendar sets the parser's time zone, so the literal Z is read as GMT. A
        // ParseException is swallowed, so a bad string still returns the calendar's Date, never
        // null.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        sdf.setCalendar(cal);

        try {
            cal.setTime(sdf.parse(repr));
        } catch (ParseException e) {
        }

        return cal.getTime();

    }

    public static String formatShortTime(long seconds) {
        return TimeUtils.formatTime(seconds, false);
    }

}
