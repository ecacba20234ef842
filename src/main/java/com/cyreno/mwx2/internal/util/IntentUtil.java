/*
 * Builds a view intent for a URL, checks whether any activity can handle an intent, and sorts
 * redirect URLs into store links, plain web links and deep links.
 */
package com.cyreno.mwx2.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public final class IntentUtil {

    private IntentUtil() {
    }

    public static Intent getNativeBrowserIntent(String url) {
        if (url == null) {
            throw new IllegalArgumentException("Invalid url");
        }

        Uri uri = Uri.parse(url);

        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public static boolean isIntentPresent(Context context, Intent intent) {

        try {
            final PackageManager manager = context.getPackageManager();

            // Flags of 0 apply no extra filtering. A null context throws a NullPointerException,
            // which the catch turns into false.
            List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);

            return !(infos.isEmpty());

        } catch (NullPointerException e) {
            return false;
        }
    }

    public static boolean isDeepLinkUrl(String redirectUrl) {
        if (redirectUrl != null && !redirectUrl.isEmpty()) {
            return isGooglePlayUrl(redirectUrl) || !isHttpUrl(redirectUrl);
        } else {
            return false;
        }
    }

    public static boolean isGooglePlayUrl(String redirectUrl) {
        if (redirectUrl != null && !redirectUrl.isEmpty()) {
            return redirectUrl.startsWith("market://details?") || redirectUrl.startsWith("http://market.android.com/details?") || redirectUrl.startsWith("https://market.android.com/details?") || redirectUrl.startsWith("http://play.google.com/store/apps/details?") || redirectUrl.startsWith("https://play.google.com/store/apps/details?");
        } else {
            return false;
        }
    }

    public static boolean isHttpUrl (String redirectUrl){
    return redirectUrl != null && (redirectUrl.startsWith("http://") || redirectUrl.startsWith("https://"));
    }
}
