/*
 * Maps an OrientationType to the activity's requested orientation: ANY leaves the choice to the
 * user's setting, while PORTRAIT and LANDSCAPE lock the screen in that orientation.
 */
package com.evlenex.internal.ent2.cloud.management.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;

public class OrientationUtil {
    private static String TAG = "OrientationUtil";

    /**
     * A null type throws in the switch. Any constant other than the three handled here leaves the
     * orientation unchanged and is only logged.
     */
    public static void setSupportedOrientations(OrientationType type, Activity activity) {

        switch(type) {

            case ANY:
                unlockOrientation(activity);
                break;
            case PORTRAIT:
                lockOrientationPortrait(activity);
                break;
            case LANDSCAPE:
                lockOrientationLandscape(activity);
                break;
            default: break;
        }

        Log.d(TAG, "setSupportedOrientations: set supported orientation: " + type.getName());
    }

    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    public static void lockOrientationPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void lockOrientationLandscape(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

}
