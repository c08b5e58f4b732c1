package com.mivorio.dev453956.app910069;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times ("m:ss", or "h:mm:ss" from one hour on) and download byte counts.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A position or duration in milliseconds; negative values count as 0. */
    public static String formatMillis(int ms) {
        // Integer division truncates toward zero, so 1999 ms gives 1 s ("0:01") and -999 ms gives
        // 0; -1000 ms gives -1, which formatSeconds clamps to 0.
        return formatSeconds(ms / 1000);
    }

    /** A position or duration in seconds; negative values count as 0. */
    public static String formatSeconds(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int hours = seconds / 3600;
        // For example 3725 s gives hours 1, minutes 62 % 60 = 2 and secs 5, so the result is
        // "1:02:05".
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII on any device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills fmt (two %s values) with the received and the total size, e.g. "1.2 MB", "5.0 MB". */
    public static String formatDownloadProgress(Context context, long bytes, long total, String fmt) {
        return String.format(fmt, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, total));
    }

    /** Fills fmt (one %s value) with the received size. */
    public static String formatDownloadedBytes(Context context, long bytes, String fmt) {
        return String.format(fmt, Formatter.formatFileSize(context, bytes));
    }

    /**
     * A byte count as a ProgressBar value: whole kilobytes, so files above 2 GB still fit an int.
     * Progress and total must both go through this method.
     */
    public static int toProgressValue(long bytes) {
        if (bytes <= 0) {
            return 0;
        }
        // For example 5,242,880 bytes gives 5120. The cap only applies above about 2 TiB.
        return (int) Math.min(bytes / 1024, Integer.MAX_VALUE);
    }
}
