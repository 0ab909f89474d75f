/*
 * Turns a playback position in milliseconds into a clock string. Minutes and seconds are always
 * two digits after the first field.
 */
package ma.omaisa.aghani.Nightcorn;

import java.util.Locale;

final class TimeFormatter {
    /**
     * m:ss below one hour, h:mm:ss from one hour on; 0 or less gives 0:00.
     */
    static String format(int milliseconds) {
        // Example: 3725000 ms gives 3725 s, then 1 h 2 min 5 s and "1:02:05". 65000 ms gives
        // "1:05". Locale.US keeps ASCII digits.
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
