/*
 * Both formatters create a new SimpleDateFormat per call, so no instance is shared between
 * threads, which SimpleDateFormat does not support.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class TimestampUtils {
    /**
     * Local time with its offset, e.g. 2024-05-01T14:03:09+0200.
     */
    public static String formatLocal(Date date) {
        // Locale.US keeps ASCII digits whatever the user's language; the time zone is the device
        // default.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
    }

    /**
     * UTC, safe in file names, e.g. 20240501T120309Z.
     */
    public static String formatUtc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
