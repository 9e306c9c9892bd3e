package org.fourthline.cling.model;

import java.util.Locale;

/**
 * Stand-in for Cling's ModelUtil (not served): the UPnP time strings, H+:MM:SS[.F+] in seconds.
 */
public class ModelUtil {

    public static String toTimeString(long seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Fractions of a second are dropped. Throws IllegalArgumentException for anything else.
     */
    public static long fromTimeString(String time) {
        if (time == null || !time.matches("\\d+:[0-5]\\d:[0-5]\\d(\\.\\d+)?"))
            throw new IllegalArgumentException("Can't parse time string: " + time);
        String[] parts = time.split("[:.]");
        return Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2]);
    }
}
