/*
 * Starts the app cold and checks what start-up sets up: the notification channels, the web view
 * client, the traffic start date and the launch page. It also checks that the plugin answers a
 * simple call.
 */
package com.evlenex.internal.ent2.cloud.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.webkit.WebView;

import com.evlenex.internal.ent2.cloud.management.network.OMCSystemWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppHarness {

    @Test
    public void startCreatesChannelsInstallsClientAndLoadsLaunchPage() throws Exception {
        start();

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Start-up creates six notification channels, and only the fatal channel's importance is
        // checked here.
        assertEquals(6, manager.getNotificationChannels().size());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(MainActivity.OMC_FATAL_ALERTS_CHANNEL).getImportance());
        WebView view = (WebView) webView().getView();
        assertTrue(shadowOf(view).getWebViewClient() instanceof OMCSystemWebViewClient);
        // The traffic "since" date is written during start-up, so it is never empty afterwards.
        assertFalse(prefs().getString(Constants.PREFERENCE_TRAFFIC_SINCE_DATE, "").isEmpty());
        assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());

        // A string answer comes back as text through AppHarness.exec.
        assertEquals("1.0.0", exec("getReleaseVersion"));
    }
}
