/*
 * Turns a count of milliseconds into a clock-style time for display.
 */
package com.sylarel.tickingclocksounds;

import java.util.Locale;

final class TimeFormatter {

    /** "m:ss", or "h:mm:ss" from an hour on. */
    static String format(int millis) {
        // A negative count becomes 0 and partial seconds are dropped: 3725000 gives 1 h, 2 min and
        // 5 s, so "1:02:05", and 5000 gives "0:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
