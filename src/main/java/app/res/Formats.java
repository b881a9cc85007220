/*
 * Converts stored HTML names and millisecond counts into the strings the screens show.
 */
package app.res;

import android.text.Html;

import java.util.Locale;

/**
 * Turns stored values into display text.
 */
public class Formats {
    /**
     * Names may hold HTML markup; the result is its plain text, e.g. "Limits &amp; <b>rates</b>"
     * gives "Limits & rates". A null name stays null.
     */
    public static String formatName(String name) {
        if (name == null) {
            return null;
        }
        // trim drops the leading and trailing whitespace that fromHtml can leave, such as line
        // breaks from block tags.
        return Html.fromHtml(name).toString().trim();
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour up: 75000 gives "1:15", 3725000 gives
     * "1:02:05".
     */
    public static String formatTime(long millis) {
        // Integer division drops the leftover milliseconds, so 999 shows as "0:00".
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
