/*
 * Turns a millisecond timestamp into a relative phrase such as a number of minutes or days. The
 * unit is picked by fixed thresholds, and the matching string resource from the context given at
 * construction is filled in.
 */
package io.vec.util;

import android.content.Context;
import android.content.res.Resources;

import java.util.Date;

import tv.two33.android.R;

public class TimeAgo {
    protected Context context;

    public TimeAgo(Context context) {
        this.context = context;
    }

    public String getTimeAgo(long time) {
        // The absolute difference is used, so a future time gets the same wording as one equally
        // far in the past.
        long timeDifference = new Date().getTime() - time;
        Resources res = context.getResources();
        // The division happens on the long before widening to double, so seconds is a whole
        // number: 1999 ms gives 1. The larger units stay fractional and are rounded per branch;
        // for example, 100 minutes gives hours 1.67, shown as 2.
        double seconds = Math.abs(timeDifference) / 1000;
        double minutes = seconds / 60;
        double hours = minutes / 60;
        double days = hours / 24;
        double years = days / 365;

        String words;
        if (seconds < 45) {
            words = res.getString(R.string.time_ago_seconds, Math.round(seconds));
        } else if (seconds < 90) {
            words = res.getString(R.string.time_ago_minute, 1);
        } else if (minutes < 45) {
            words = res.getString(R.string.time_ago_minutes, Math.round(minutes));
        } else if (minutes < 90) {
            words = res.getString(R.string.time_ago_hour, 1);
        } else if (hours < 24) {
            words = res.getString(R.string.time_ago_hours, Math.round(hours));
        } else if (hours < 42) {
            words = res.getString(R.string.time_ago_day, 1);
        } else if (days < 30) {
            words = res.getString(R.string.time_ago_days, Math.round(days));
        } else if (days < 45) {
            words = res.getString(R.string.time_ago_month, 1);
        } else if (days < 365) {
            // Months are days divided by 30, then rounded: 200 days gives 6.67, shown as 7.
            words = res.getString(R.string.time_ago_months, Math.round(days / 30));
        } else if (years < 1.5) {
            words = res.getString(R.string.time_ago_year, 1);
        } else {
            words = res.getString(R.string.time_ago_years, Math.round(years));
        }

        return words.trim();
    }

    public String getTimeAgo(Date date) {
        return getTimeAgo(date.getTime());
    }
}
