/*
 * Tells the web page whether some installed activity, other than the system fallback activity, can
 * open a URL with ACTION_VIEW; any exception while checking yields false.
 */
package com.lanrador.choicescript;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class UrlSupportDetector {
    private final ChoiceScriptActivity choiceScriptActivity;
    UrlSupportDetector(ChoiceScriptActivity choiceScriptActivity) {
        this.choiceScriptActivity = choiceScriptActivity;
    }

    @JavascriptInterface
    public boolean isSupported(String url) {
        try {
            boolean isResolvable = false;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
            // implicit startActivity could reach.
            for (ResolveInfo resolveInfo : choiceScriptActivity.getPackageManager().queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
                Log.v(choiceScriptActivity.LOG_TAG, "" + resolveInfo);
                if (resolveInfo.activityInfo != null) {
                    // The fallback entry does not count as a handler; any other match makes the
                    // result true.
                    if ("com.android.fallback.Fallback".equals(resolveInfo.activityInfo.name)) {
                        continue;
                    }
                }
                isResolvable = true;
            }
            return isResolvable;
        } catch (Exception e) {
            Log.e(choiceScriptActivity.LOG_TAG, "Exception while detecting URL support: " + url, e);
            return false;
        }
    }
}
