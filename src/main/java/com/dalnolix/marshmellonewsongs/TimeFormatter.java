/*
 * Turns millisecond playback positions into m:ss strings with a fixed US locale, so digits never
 * depend on the device language.
 */
package com.dalnolix.marshmellonewsongs;

import java.util.Locale;

/**
 * Formats playback times for the time views.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as minutes and seconds, e.g. 65000 gives "1:05". A negative
     * time gives "0:00".
     */
    public static String format(int ms) {
        // Integer division truncates, so 65999 ms is still 65 s and gives "1:05"; minutes are not
        // capped, so 3600000 gives "60:00".
        int seconds = ms < 0 ? 0 : ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
