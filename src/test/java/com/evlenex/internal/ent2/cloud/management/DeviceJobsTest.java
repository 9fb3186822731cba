/*
 * Drives each device job through OMCPlugin.execute, as the page would, against a started
 * MainActivity. Each test starts on a connected Wi-Fi network set up in startApp, then changes the
 * shadowed services (connectivity, input method, notifications, preferences) or dispatches system
 * events. It asserts on plugin results, on the last script run in the web view and on activity
 * state. The keyboard test takes the keyboard height from a custom ViewGroup shadow.
 */
package com.evlenex.internal.ent2.cloud.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.evlenex.internal.ent2.cloud.management.util.ApplicationUtil;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plugin jobs on the device: network, keyboard, token, local notification, traffic, EULA, usage
 * tracking and orientation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceJobsTest.ShadowKeyboardView.class)
public class DeviceJobsTest extends AppHarness {

    /** The device's soft keyboard: it takes keyboardHeight pixels off the window's visible frame. */
    @Implements(ViewGroup.class)
    public static class ShadowKeyboardView extends ShadowViewGroup {
        /**
         * Static, so one value is seen by every view's shadow, and Robolectric keeps it between
         * tests; the keyboard test sets it back to 0 when done.
         */
        static int keyboardHeight;

        @Override
        @Implementation
        protected void getWindowVisibleDisplayFrame(Rect outRect) {
            super.getWindowVisibleDisplayFrame(outRect);
            // Showing a 300-pixel keyboard shrinks the visible frame's bottom by 300, which is
            // what the app's layout listener measures.
            outRect.bottom -= keyboardHeight;
        }
    }

    @Before
    public void startApp() {
        // The network must exist before start, since the app reads connectivity while starting.
        connect(ConnectivityManager.TYPE_WIFI, "WIFI", "");
        start();
    }

    @Test
    public void networkConnectionTypes() throws Exception {
        assertEquals("wifi", exec("getNetworkConnectionInfo"));
        connect(ConnectivityManager.TYPE_ETHERNET, "ETHERNET", "");
        assertEquals("ethernet", exec("getNetworkConnectionInfo"));
        // The mobile subtype name picks the generation: EDGE gives 2g, UMTS gives 3g and LTE gives
        // 4g.
        connect(ConnectivityManager.TYPE_MOBILE, "MOBILE", "EDGE");
        assertEquals("2g", exec("getNetworkConnectionInfo"));
        connect(ConnectivityManager.TYPE_MOBILE, "MOBILE", "UMTS");
        assertEquals("3g", exec("getNetworkConnectionInfo"));
        connect(ConnectivityManager.TYPE_MOBILE, "MOBILE", "LTE");
        assertEquals("4g", exec("getNetworkConnectionInfo"));
        // With no active network, the answer is "none".
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("none", exec("getNetworkConnectionInfo"));
    }

    @Test
    public void connectivityChangesFireOnlineAndOfflineOncePerChange() {
        // The first broadcast after start reports the Wi-Fi network as an online event.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("cordova.fireDocumentEvent('online',{\"omc\":{\"data\":\"wifi\"}})", lastJavascript());

        // A marker script: if a broadcast with the same state fires no event, the marker stays the
        // last script run.
        ApplicationUtil.evaluateJavaScript("mark()");
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("mark()", lastJavascript());

        // Only a real change to offline fires a new event.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("cordova.fireDocumentEvent('offline',{\"omc\":{\"data\":\"none\"}})", lastJavascript());

        // Destroying the activity must unregister its connectivity receiver, so none is left for
        // the action.
        controller.destroy();
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    @Test
    public void hideKeyboardHidesIt() throws Exception {
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        imm.showSoftInput(webView().getView(), 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // The status is turned into its name so the check reads as "OK" and not as an ordinal.
        assertEquals("OK", PluginResult.StatusMessages[call("hideKeyboard").next().getStatus()]);
        // Runs anything posted to the main looper, so the hide has taken effect before the check.
        idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void keyboardShowingAndHidingFireEvents() throws Exception {
        // Waits until the plugin has set its keyboardListener field, because layout events sent
        // before that would go unheard.
        await(() -> ReflectionHelpers.getField(plugin, "keyboardListener"));
        View root = activity.getWindow().getDecorView();

        ShadowKeyboardView.keyboardHeight = 300;
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // The regex strips the event wrapper and leaves only the JSON argument.
        JSONObject shown = new JSONObject(lastJavascript().replaceAll("^cordova.fireDocumentEvent\\('keyboardWillShow',(.*)\\)$", "$1"));
        // Only a lower bound is asserted, because the reported height need not equal the 300
        // pixels taken off the frame.
        assertTrue(shown.getJSONObject("omc").getInt("keyboardHeight") > 100);

        ShadowKeyboardView.keyboardHeight = 0;
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // Once the frame is whole again, a hide event with an empty omc object follows.
        assertEquals("cordova.fireDocumentEvent('keyboardWillHide',{\"omc\":{}})", lastJavascript());
    }

    @Test
    public void notificationTokenIsThePushToken() throws Exception {
        String token = exec("getNotificationToken");
        // The plugin's token is the one Firebase's instance ID reports, and a second call returns
        // the same token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
        assertEquals(token, exec("getNotificationToken"));
    }

    @Test
    public void showNotificationMessagePostsALocalNotification() throws Exception {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        exec("showNotificationMessage", new JSONObject().put("title", "Disk").put("message", "Full").put("alertId", "a1").put("notificationId", 7));
        exec("showNotificationMessage", new JSONObject().put("title", "Cpu").put("message", "Hot").put("alertId", "a2").put("notificationId", 9));

        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("Disk", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full", notification.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent's route is "alert/" followed by the alert ID, here a1.
        assertEquals("alert/a1", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(Constants.NOTIFICATION_ROUTE));
        assertEquals("alert/a2", shadowOf(shadowOf(manager).getNotification(9).contentIntent).getSavedIntent().getStringExtra(Constants.NOTIFICATION_ROUTE));

        // A message with no title posts nothing, so two notifications remain.
        exec("showNotificationMessage", new JSONObject().put("message", "No title").put("notificationId", 8));
        assertEquals(2, shadowOf(manager).size());
    }

    @Test
    public void trafficCountAndReset() throws Exception {
        // Seeds the counters: 2048 bytes received and no bytes sent, with a known "since" text.
        prefs().edit().putInt(Constants.PREFERENCE_TRAFFIC_RECEIVED_BYTES, 2048).putString(Constants.PREFERENCE_TRAFFIC_SINCE_DATE, "then").commit();
        JSONObject traffic = new JSONObject(exec("getTrafficCount"));
        // The received bytes come back formatted, so only the leading digit is checked, while zero
        // sent bytes read "0 B".
        assertTrue(traffic.getString("down").startsWith("2"));
        assertEquals("0 B", traffic.getString("up"));
        assertEquals("then", traffic.getString("since"));

        // A reset zeroes the counters and stamps a new "since" value.
        exec("resetTrafficCount");
        traffic = new JSONObject(exec("getTrafficCount"));
        assertEquals("0 B", traffic.getString("down"));
        assertNotEquals("then", traffic.getString("since"));
    }

    @Test
    public void endUserLicenseAgreement() throws Exception {
        assertEquals("false", exec("isEndUserLicenseAgreementAccepted"));
        // The show call answers OK at once, and the EULA screen is started as a separate activity.
        assertEquals(PluginResult.Status.OK.ordinal(), call("showEndUserLicenseAgreement").next().getStatus());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), started.getComponent().getClassName());

        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, started).setup().get();
        // The agreement is loaded as a local asset page in the EULA web view.
        assertEquals("file:///android_asset/www/EULA.html", shadowOf((WebView) eula.findViewById(R.id.eula_pdf_view)).getLastLoadedUrl());
        eula.getAssets().open("www/EULA.html").close();
        // Disagreeing shows a dialog with the disagree text, and back is ignored, so the screen
        // stays open until agree is pressed.
        eula.findViewById(R.id.eula_button_disagree).performClick();
        assertEquals(eula.getString(R.string.legal_terms_disagree_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        eula.onBackPressed();
        assertFalse(eula.isFinishing());
        eula.findViewById(R.id.eula_button_agree).performClick();
        assertTrue(eula.isFinishing());
        // Agreeing finishes the screen and records acceptance for later queries.
        assertEquals("true", exec("isEndUserLicenseAgreementAccepted"));

        // Opened without the launching intent, the screen shows the view-only toolbar, and dismiss
        // finishes it with RESULT_OK.
        EulaActivity viewing = Robolectric.buildActivity(EulaActivity.class).setup().get();
        assertEquals(View.GONE, viewing.findViewById(R.id.eula_toolbar).getVisibility());
        assertEquals(View.VISIBLE, viewing.findViewById(R.id.eula_view_toolbar).getVisibility());
        viewing.findViewById(R.id.eula_button_dismiss).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(viewing).getResultCode());
        assertTrue(viewing.isFinishing());
    }

    @Test
    public void usageTrackingSettingsPerRole() throws Exception {
        // Settings are kept per role: setting the admin role answers "true" and marks it as
        // prompted.
        assertEquals("true", exec("setUsageTrackingSettings", new JSONObject().put("role", "admin").put("allow", true).put("lowBandwidth", false)));
        JSONObject admin = new JSONObject(exec("getUsageTrackingSettings", new JSONObject().put("role", "admin")));
        assertTrue(admin.getBoolean("prompted"));
        assertTrue(admin.getBoolean("allow"));
        assertFalse(admin.getBoolean("lowBandwidth"));
        // The current connectivity type, Wi-Fi from startApp, is reported with the settings.
        assertEquals("wifi", admin.getString(Constants.PREFERENCE_CONNECTIVITY_TYPE));
        // A role that was never set reads allow as false.
        assertFalse(new JSONObject(exec("getUsageTrackingSettings", new JSONObject().put("role", "user"))).getBoolean("allow"));

        // A second set with allow false leaves allow true but still updates lowBandwidth.
        exec("setUsageTrackingSettings", new JSONObject().put("role", "admin").put("allow", false).put("lowBandwidth", true));
        admin = new JSONObject(exec("getUsageTrackingSettings", new JSONObject().put("role", "admin")));
        assertTrue(admin.getBoolean("allow"));
        assertTrue(admin.getBoolean("lowBandwidth"));

        // Setting the user role answers "false" and stores no allow key for it.
        assertEquals("false", exec("setUsageTrackingSettings", new JSONObject().put("role", "user").put("allow", true)));
        assertFalse(prefs().contains("user" + Constants.PREFERENCE_USAGE_TRACKING_ALLOW));
    }

    @Test
    public void supportedOrientations() throws Exception {
        // 1 maps to portrait, 2 to landscape and 0 to the user's orientation, following
        // OrientationType's values.
        exec("setSupportedOrientations", 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        exec("setSupportedOrientations", 2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        exec("setSupportedOrientations", 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());

        // 5 matches no OrientationType value, so the call fails with an error object naming the
        // value.
        PluginResult result = call("setSupportedOrientations", 5).next();
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("invalid orientation: 5", new JSONObject(text(result)).getString("error"));
    }
}
