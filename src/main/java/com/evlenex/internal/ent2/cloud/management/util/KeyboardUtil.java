/*
 * Hides the soft keyboard by asking the input method manager to close it for the focused view's
 * window.
 */
package com.evlenex.internal.ent2.cloud.management.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

    /**
     * Posts to the UI thread, so callers on other threads can use it.
     */
    public static void hide(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = activity.getCurrentFocus();
                // With nothing focused, the decor view still supplies a window token for the hide
                // request.
                if (view == null) {
                    view = activity.getWindow().getDecorView();
                }
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
    }
}
