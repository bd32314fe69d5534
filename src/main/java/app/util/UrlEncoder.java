/*
 * Wraps URLEncoder so callers need not handle its checked exception. Spaces become + and reserved
 * characters become %XX escapes.
 */
package app.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class UrlEncoder {
    /**
     * UTF-8 form encoding. Device fields may be missing, so null encodes as an empty string.
     */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch only satisfies the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
