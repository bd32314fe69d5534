/*
 * Builds activity PendingIntents that meet the platform's mutability rule on every API level.
 */
package app.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public abstract class PendingIntents {
    /**
     * From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added there.
     */
    public static PendingIntent createActivityPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The OR keeps every flag the caller passed, such as FLAG_UPDATE_CURRENT, and only
            // adds immutability.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
