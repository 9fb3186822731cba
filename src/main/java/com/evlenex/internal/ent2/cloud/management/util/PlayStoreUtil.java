/*
 * Opens the app's store details page through a market: URI view intent, tagging the intent with
 * the running package as the application id.
 */
package com.evlenex.internal.ent2.cloud.management.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;

public class PlayStoreUtil {

    private static String TAG = "PlayStoreUtil";
    /**
     * The package in this URI is fixed here, not taken from the running package.
     */
    private static String appStoreAppUrl = "market://details?id=com.evlenex.internal.ent2.cloud.management";

    public static void showAppDetails(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreAppUrl));
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
        activity.startActivity(intent);
    }
}
