/*
 * Turns a millisecond position into a clock label, dropping partial seconds.
 */
package com.dalvitix.dev22.hindiaudiobible;

import java.util.Locale;

/** Formats a playback time for the player's labels. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from one hour on; 61000 gives "1:01". */
    public static String format(int millis) {
        // Negative times show as 0:00. For example, 3725000 ms gives 3725 s, which is 1 hour, 2
        // minutes and 5 seconds, so "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
