/*
 * Builds short display text for alert timestamps: the time alone for today, a localized
 * "yesterday" label plus the time for the day before, and the full date and time otherwise.
 * dateText converts the Date to epoch seconds and passes them to isToday, isYesterday and
 * formatTime, each of which multiplies by 1000 again. Day checks format both instants as
 * yyyy.MM.dd in the default zone and compare the two strings.
 */
package com.teldatec.ozom.helpers;

import android.util.Log;

import com.teldatec.ozom.app.App;
import com.teldatec.ozom.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class formats a date-time string properly.
 */
public class DateTextHelper {

    private static String TAG = "DateHandler";

    /**
     * Formats an epoch-second value with the given pattern in the default locale and time zone.
     */
    public static String formatTime(long uTime, String einerFormat) {
        String zeitString = "";
        TimeZone tz = TimeZone.getDefault();
        SimpleDateFormat format = new SimpleDateFormat(einerFormat, Locale.getDefault());

        // uTime is in seconds, so 5 becomes 5000 ms before formatting.
        zeitString = format.format(uTime * 1000);
        return zeitString;
    }

    public static String dateText(Date timestamp) {
        String text = "";
        String dateTemp = "";
        if (timestamp != null) {
            dateTemp = String.valueOf(timestamp.getTime());

            if (dateTemp.length() > 3) {
                // Dropping the last three digits truncates milliseconds to seconds, so "5000123"
                // becomes "5000". A value of 999 ms or less has too few digits and leaves the text
                // empty.
                String dateString = dateTemp.substring(0, dateTemp.length() - 3);
                if (DateTextHelper.isToday(Long.parseLong(dateString))) {
                    text = formatTime(Long.parseLong(dateString), "HH:mm");
                } else if (isYesterday(Long.parseLong(dateString))) {
                    text = App.appContext.getResources().getString(R.string.alert_dateDescription_yesterday) + " " + formatTime(Long.parseLong(dateString), "HH:mm");
                } else {
                    text = formatTime(Long.parseLong(dateString), "yyyy-MM-dd HH:mm");
                }

                if (text == null) {
                    text = "";
                }
            } else {
                Log.w(TAG, "determineDateText - dateTemp.length() <= 3");
            }
        }
        return text;
    }

    public static boolean isToday(long aDate) {
        long now = new Date().getTime();
        return isSameDay(now, aDate * 1000);
    }

    public static boolean isSameDay(long date1InMillis, long date2InMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        String dateOneString = sdf.format(date1InMillis);
        String dateTwoString = sdf.format(date2InMillis);

        return dateOneString.equals(dateTwoString);
    }

    public static boolean isYesterday(long aDate) {
        // Subtracts exactly 24 hours from now, so the check asks whether the date falls on the
        // calendar day that contains that earlier instant.
        long yester = new Date().getTime() - 86400000;

        return isSameDay(yester, aDate * 1000);
    }
}
