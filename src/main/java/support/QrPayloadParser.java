/*
 * Splits a Wi-Fi QR text into key/value fields in a single left-to-right scan. parse builds each
 * field in a buffer, and putField stores it whenever an unescaped ';' or the end of the text
 * closes it. isValid then decides whether the map is usable by checking only for a non-empty S.
 */
package support;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the Wi-Fi QR payload WIFI:S:&lt;ssid&gt;;T:&lt;WPA|WEP|nopass&gt;;P:&lt;password&gt;;H:&lt;true|false&gt;;;
 * into a map keyed by the field letters (S, T, P, H).
 */
public final class QrPayloadParser {
    private static final String PREFIX = "WIFI:";

    private QrPayloadParser() {
    }

    /**
     * Fields may come in any order; a backslash makes the next character literal (\; \, \: \\ \").
     * Text that is not a WIFI: payload gives an empty map.
     */
    public static Map<String, String> parse(String text) {
        Map<String, String> data = new HashMap<>();
        if (text == null || !text.startsWith(PREFIX)) {
            return data;
        }
        StringBuilder field = new StringBuilder();
        // Index in field of the first unescaped ':', which ends the key.
        int keyEnd = -1;
        for (int i = PREFIX.length(); i < text.length(); i++) {
            char c = text.charAt(i);
            // An escaped ':' or ';' goes into the buffer without ending the key or the field; a
            // backslash that is the last character falls through and is kept as is.
            if (c == '\\' && i + 1 < text.length()) {
                field.append(text.charAt(++i));
            } else if (c == ':' && keyEnd < 0) {
                keyEnd = field.length();
                field.append(c);
            } else if (c == ';') {
                putField(data, field, keyEnd);
                field.setLength(0);
                keyEnd = -1;
            } else {
                field.append(c);
            }
        }
        putField(data, field, keyEnd);
        return data;
    }

    private static void putField(Map<String, String> data, StringBuilder field, int keyEnd) {
        // Skips fields with no ':' (keyEnd -1), such as the empty one after the closing ';;', and
        // fields with an empty key (keyEnd 0).
        if (keyEnd <= 0) {
            return;
        }
        String key = field.substring(0, keyEnd);
        // The first occurrence of a key wins, so S:a;S:b leaves S=a.
        if (!data.containsKey(key)) {
            data.put(key, field.substring(keyEnd + 1));
        }
    }

    public static boolean isValid(Map data) {
        if (data == null) {
            return false;
        }
        Object ssid = data.get("S");
        return ssid instanceof String && !((String) ssid).isEmpty();
    }
}
