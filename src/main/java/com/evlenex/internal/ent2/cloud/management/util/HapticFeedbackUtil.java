/*
 * Gives a short haptic tap on a view. All three methods request the same VIRTUAL_KEY feedback and
 * do nothing when the view is null.
 */
package com.evlenex.internal.ent2.cloud.management.util;

import android.view.HapticFeedbackConstants;
import android.view.View;

public class HapticFeedbackUtil {
    public static void impact(View view) {
       if(view != null) {
           view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
       }
    }
    public static void notification(View view) {
        if(view != null) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }
    public static void vibrate(View view) {
        if(view != null) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }
}
