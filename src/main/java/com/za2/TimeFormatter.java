/*
 * Turns play positions and byte counts into display text and progress values. Time formats use
 * Locale.US so the digits stay ASCII, while file sizes follow the context's locale through
 * Formatter.
 */
package com.za2;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for play times and download sizes.
 */
public class TimeFormatter {
    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on: 83000 gives "1:23".
     */
    public static String formatTime(int milliseconds) {
        // Division truncates, so 83999 ms still shows "1:23".
        return formatDuration(milliseconds / 1000);
    }

    /**
     * Seconds as "m:ss", or "h:mm:ss" from one hour on: 3723 gives "1:02:03".
     */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        // Minutes wrap at 60 because hours are shown separately: 3723 s gives 1 hour, 2 minutes, 3
        // seconds.
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * format must hold two string placeholders, filled with the downloaded size and then the total
     * size.
     */
    public static String formatDownloadProgress(Context context, long downloaded, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, downloaded),
                Formatter.formatShortFileSize(context, total));
    }

    public static String formatDownloadedSize(Context context, long downloaded, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, downloaded));
    }

    /**
     * Byte counts in kilobytes, so files up to terabytes fit a progress bar's int.
     */
    public static int toProgressValue(long bytes) {
        // Integer division drops the remainder: 5243000 bytes gives 5120.
        return (int) (bytes / 1024);
    }
}
