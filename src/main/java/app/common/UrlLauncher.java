/*
 * Opens a URI with a plain VIEW intent or in a Custom Tab, depending on what BrowserResolver
 * reports for the default browser type.
 */
package app.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import app.res.ColorRes;
import browsertype.BrowserType;
import browser.BrowserInfo;
import browser.BrowserResolver;

public abstract class UrlLauncher {
    public static void launch(Context context, Uri uri) {
        BrowserInfo browserInfo = BrowserResolver.resolve(context, BrowserType.DEFAULT.getValue());
        // A resolved browser not marked unsupported gets the plain VIEW intent, and NEW_TASK
        // allows starting it from a non-activity context. Otherwise a Custom Tab with the primary
        // toolbar color opens, pinned to the resolved package when there is one.
        if (browserInfo != null && !browserInfo.unsupported) {
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            CustomTabsIntent customTabsIntent = (new CustomTabsIntent.Builder())
                    .setToolbarColor(context.getResources().getColor(ColorRes.PRIMARY)).build();

            if (browserInfo != null) {
                customTabsIntent.intent.setPackage(browserInfo.packageName);
            }
            customTabsIntent.launchUrl(context, uri);
        }
    }
}
