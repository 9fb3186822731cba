/*
 * Detects the soft keyboard appearing and disappearing by watching global layout passes of the
 * activity's root view. On each pass it measures the gap, in dp, between the screen height and the
 * bottom of the visible window frame. It then fires the keyboard show or hide document event into
 * the page. Only the previous gap is kept between passes, so each decision compares against the
 * last layout.
 */
package com.evlenex.internal.ent2.cloud.management;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;

import com.evlenex.internal.ent2.cloud.management.util.ApplicationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyboardListener {

	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	private View rootView;
	private String TAG = this.getClass().getSimpleName();
	
	public KeyboardListener(final Activity activity) {
		rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Density turns the pixel gap into dp, so the 100 threshold below means the same physical
		// size on every screen.
		final float density = dm.density;
		
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			int previousHeightDiff = 0;
			@Override
			public void onGlobalLayout() {
				int screenHeight = 0;
				// From Lollipop on, the display size is used; on older versions the root view
				// height stands in for the screen height.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					Display display = activity.getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					screenHeight = size.y;
				} else {
					screenHeight = rootView.getRootView().getHeight();
				}
				Rect rect = new Rect();
				rootView.getWindowVisibleDisplayFrame(rect);
				// For example, a 1920 px screen with the visible frame ending at 1100 px at
				// density 2.5 gives 820 / 2.5 = 328 dp, truncated by the int cast.
				int heightDifference = (int)((screenHeight - rect.bottom) / density);
				
				// Determine if the keyboard has either appeared or disappeared
				// This method is not fool proof, but it works well enough
				// 100 is an arbitrary number and is used because it should reflect a large enough number for the keyboard to appear
				if (heightDifference > 100 && heightDifference != previousHeightDiff) {
					JSONObject keyboardObject = new JSONObject();
					try {
						// If this put fails, the show event still fires with an empty object.
						keyboardObject.put("keyboardHeight", heightDifference);
					} catch (JSONException e) {
						Log.e(TAG, "Failed to store json object for keyboard height. " + e.getMessage());
					}
					ApplicationUtil.fireDocumentEvent(Constants.DOCUMENT_KEYBOARD_WILL_SHOW_EVENT, keyboardObject);
				} else if (heightDifference != previousHeightDiff) {
					// A drop from 328 to 0 gives 328, which exceeds 100 and fires hide. A drop
					// from 328 to 250 never reaches this branch, because 250 > 100 fires show with
					// the new height instead.
					int keyboardHeight = previousHeightDiff - heightDifference;
					// Check that the keyboard has actually disappeared
					if (keyboardHeight > 100) {
						ApplicationUtil.fireDocumentEvent(Constants.DOCUMENT_KEYBOARD_WILL_HIDE_EVENT);
					}
				}
				// Updated on every pass, including passes that fire nothing.
				previousHeightDiff = heightDifference;
			}
		};
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}
}
