/*
 * Pins the exact strings the formatters give at the edges of each unit, with fixed inputs and
 * worked expected values. TimeAgo is measured against the current time, so its cases are built as
 * offsets from now.
 */
package io.vec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The text rules of StringUtils, TimeUtils and TimeAgo that lists and players show. */
@RunWith(RobolectricTestRunner.class)
public class FormatRulesTest {

    @Test
    public void countsShortenByTheirSize() {
        assertEquals("9999", StringUtils.formatCount(9999));
        // 12345 becomes 12.3 thousands, so counts from 10000 up keep one decimal, and 15000 still
        // shows its trailing zero as 15.0K.
        assertEquals("12.3K", StringUtils.formatCount(12345));
        assertEquals("15.0K", StringUtils.formatCount(15000));
        // At 150000 the decimal is dropped, 2500000 switches to millions, and 10^12 is past every
        // unit, so it gives INF.
        assertEquals("150K", StringUtils.formatCount(150000));
        assertEquals("2.5M", StringUtils.formatCount(2500000));
        assertEquals("INF", StringUtils.formatCount(1000000000000L));
        assertTrue(StringUtils.isBlank("  "));
        assertTrue(StringUtils.isBlank(null));
        assertFalse(StringUtils.isBlank(" a "));
    }

    @Test
    public void timesFormatWithAndWithoutHours() {
        // 3725000 ms is 1 h 2 min 5 s, and the hour is not padded; 65000 ms has no hour, so only
        // padded minutes and seconds show.
        assertEquals("1:02:05", TimeUtils.formatTime(3725000));
        assertEquals("01:05", TimeUtils.formatTime(65000));
        // formatShortTime takes seconds, not milliseconds, and passing true to formatTime forces
        // the hour field, giving 00:01:05 for 65 s.
        assertEquals("01:05", TimeUtils.formatShortTime(65));
        assertEquals("00:01:05", TimeUtils.formatTime(65, true));
        // The Z suffix is read as UTC, and the milliseconds are kept.
        assertEquals(1314826721315L, TimeUtils.parseIsoDate("2011-08-31T21:38:41.315Z").getTime());
        long before = System.currentTimeMillis();
        // An unparseable string gives a date at or after the moment before the call, which is the
        // current time rather than null or zero.
        assertTrue(TimeUtils.parseIsoDate("not a date").getTime() >= before);
    }

    @Test
    public void timeAgoRoundsUpToTheNextUnit() {
        Context context = RuntimeEnvironment.getApplication();
        TimeAgo timeAgo = new TimeAgo(context);
        long now = new Date().getTime();
        assertEquals(context.getString(tv.two33.android.R.string.time_ago_seconds, 10L), timeAgo.getTimeAgo(now - 10000));
        // At 50 s the result is already one minute, and 200 days come out as 7 months, since 200 /
        // 30 is about 6.7.
        assertEquals(context.getString(tv.two33.android.R.string.time_ago_minute, 1), timeAgo.getTimeAgo(now - 50000));
        assertEquals(context.getString(tv.two33.android.R.string.time_ago_hours, 3L), timeAgo.getTimeAgo(now - 3 * 3600000L));
        // A time 30 hours ahead of now also reads as one day.
        assertEquals(context.getString(tv.two33.android.R.string.time_ago_day, 1), timeAgo.getTimeAgo(now + 30 * 3600000L));
        assertEquals(context.getString(tv.two33.android.R.string.time_ago_months, 7L), timeAgo.getTimeAgo(now - 200 * 86400000L));
    }
}
