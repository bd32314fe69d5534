/*
 * Asks the package manager which activity would open a plain http link by default, and wraps the
 * answer in a BrowserInfo.
 */
package browser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

public abstract class BrowserResolver {
    /**
     * The default handler of an http VIEW intent (BrowserType.DEFAULT, the only type), or null
     * when nothing handles one. Without a default, the system's chooser ("android") answers.
     */
    public static BrowserInfo resolve(Context context, int type) {
        // The URI carries only the http scheme. The type argument is never read.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        // MATCH_DEFAULT_ONLY limits the answer to activities that accept CATEGORY_DEFAULT.
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null || resolveInfo.activityInfo == null) {
            return null;
        }
        String packageName = resolveInfo.activityInfo.packageName;
        // When the resolved activity belongs to the system package "android", there is no single
        // default, so that name is reported as unsupported with a null package.
        boolean noDefault = "android".equals(packageName);
        return new BrowserInfo(noDefault ? null : packageName, noDefault);
    }
}
