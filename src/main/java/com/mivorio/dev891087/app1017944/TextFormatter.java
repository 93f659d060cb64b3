/*
 * Static helpers that turn times, durations and byte counts into display strings. formatTime and
 * formatDuration share formatSeconds, and the download helpers pass readable sizes into a format
 * string the caller supplies.
 */
package com.mivorio.dev891087.app1017944;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Time and byte texts for the player screens.
 */
public class TextFormatter {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatTime(int ms) {
        // Negative times clamp to 0, and the division drops leftover milliseconds. For example,
        // 59999 ms gives 59 s, shown as 0:59.
        long seconds = Math.max(ms, 0) / 1000L;
        return formatSeconds(seconds);
    }

    /**
     * A length in seconds, in the same form as formatTime.
     */
    public static String formatDuration(int seconds) {
        return formatSeconds(Math.max(seconds, 0));
    }

    private static String formatSeconds(long total) {
        // Example with 3725 s: hours 1, minutes 62 % 60 = 2, seconds 5, giving 1:02:05. Minutes
        // are zero-padded only when hours are shown.
        long hours = total / 3600;
        long minutes = (total / 60) % 60;
        long seconds = total % 60;
        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Fills a format with two arguments (%1$s done, %2$s total) with the byte counts as sizes.
     */
    public static String formatDownloadProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    /**
     * Fills a format with one argument (%1$s) with the byte count as a size.
     */
    public static String formatDownloadedBytes(Context context, long done, String format) {
        return String.format(format, Formatter.formatFileSize(context, done));
    }

    /**
     * Bytes as whole kilobytes, so that a download's size fits a ProgressBar's int range.
     */
    public static int toKilobytes(long bytes) {
        // Integer division rounds down, so 1500 bytes gives 1. The cast stays within int range for
        // sizes below about 2 TiB.
        return (int) (bytes / 1024);
    }
}
