/*
 * Starts MainActivity from view and notification intents, both cold and through newIntent while
 * running. It checks how launch data reaches the page: through the session context on a cold
 * start, or a pushed script while running. It drives the Firebase messaging and token services as
 * Android would, turning push extras into notifications on severity channels. It walks
 * WriteSettingsActivity through granted, refused and back-pressed paths, checking the stored
 * preference and the result code.
 */
package com.evlenex.internal.ent2.cloud.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.evlenex.internal.ent2.cloud.management.media.OMCMobileSoundUtils;
import com.evlenex.internal.ent2.cloud.management.messaging.OMCFirebaseInstanceIdService;
import com.evlenex.internal.ent2.cloud.management.messaging.OMCFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Launch intents, the push services and WriteSettingsActivity, each started as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndServicesTest extends AppHarness {

    /**
     * A deep link whose query gives the server URL, the page, the tenant and the user.
     */
    private static final String OPEN_URI = "omc://open?url=https://omc.example&page=alerts&tenant=acme&user=bob";

    @Test
    public void openedFromAnotherApp() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(OPEN_URI)));

        // On a cold start, the link's data waits in the session context under startup, with the
        // page given as the route.
        JSONObject session = new JSONObject(exec("getApplicationSessionContext"));
        JSONObject startup = session.getJSONObject("startup");
        assertEquals("open", startup.getString("mode"));
        assertEquals("acme", startup.getJSONObject("account").getString("tenant"));
        assertEquals("alerts", startup.getJSONObject("account").getString(Constants.NOTIFICATION_ROUTE));

        // While the app is running, a new link is pushed to the page as an openApp call, with the
        // JSON argument taken from between the parentheses.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(OPEN_URI.replace("alerts", "home"))));
        String js = lastJavascript();
        assertTrue(js, js.startsWith("openApp({"));
        assertEquals("home", new JSONObject(js.substring("openApp(".length(), js.length() - 1)).getString("page"));
    }

    @Test
    public void openedByNotificationTap() throws Exception {
        // A cold start from a notification tap carries only the alert ID, and the route becomes
        // "alert/a1".
        start(new Intent(Intent.ACTION_MAIN).putExtra(Constants.NOTIFICATION_ALERT_ID, "a1"));

        assertEquals("alert/a1", new JSONObject(exec("getApplicationSessionContext")).getString(Constants.NOTIFICATION_ROUTE));
        // The route is handed out once, so a second read is empty.
        assertEquals("", new JSONObject(exec("getApplicationSessionContext")).getString(Constants.NOTIFICATION_ROUTE));

        // A tap while the app is running is pushed as a pushNotification call that carries the
        // route and the severity.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra(Constants.NOTIFICATION_ALERT_ID, "a2")
                .putExtra(Constants.NOTIFICATION_LATEST_SEVERITY, "16"));
        String js = lastJavascript();
        assertTrue(js, js.startsWith("pushNotification({"));
        JSONObject alert = new JSONObject(js.substring("pushNotification(".length(), js.length() - 1));
        assertEquals("alert/a2", alert.getString(Constants.NOTIFICATION_ROUTE));
        assertEquals("16", alert.getString(Constants.NOTIFICATION_LATEST_SEVERITY));
    }

    @Test
    public void pauseStopsAPlayingSound() throws Exception {
        start();
        // Registers the sound's data source so the shadow player can prepare it, with 1000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse("/sounds/chime.ogg")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        exec("setAndPlayNotificationSound", new JSONObject().put("name", "Chime").put("path", "/sounds/chime.ogg"));
        // The player is read from the static field that AppHarness resets before each test.
        MediaPlayer player = ReflectionHelpers.getStaticField(OMCMobileSoundUtils.class, "mediaPlayer");
        assertTrue(player.isPlaying());

        // Pausing the activity stops the playing sound.
        controller.pause();
        assertFalse(player.isPlaying());
    }

    private static Intent pushMessage(String severity, String mcs) {
        // The alert ID is "a" plus the severity, so each channel case gives a distinct ID, for
        // example "a16".
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "omc")
                .putExtra(Constants.NOTIFICATION_UPDATE_TYPE, "New alert").putExtra(Constants.NOTIFICATION_ALERT_ID, "a" + severity)
                .putExtra(Constants.NOTIFICATION_SOURCE_ENTITY_ID, "e1").putExtra(Constants.NOTIFICATION_LATEST_SEVERITY, severity);
        // Without the mcs extra, the service has no alert title or body to use.
        return mcs == null ? intent : intent.putExtra(Constants.NOTIFICATION_MCS, mcs);
    }

    private static Notification receive(Intent message) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Clears earlier notifications, so the result is only what this message posted.
        manager.cancelAll();
        // Creating the service and starting it with the message intent is how the message is
        // delivered here.
        Robolectric.buildService(OMCFirebaseMessagingService.class, message).create().startCommand(0, 1);
        return shadowOf(manager).size() > 0 ? shadowOf(manager).getAllNotifications().get(0) : null;
    }

    @Test
    public void pushMessageBecomesNotificationOnItsSeverityChannel() {
        Application application = RuntimeEnvironment.getApplication();
        // Checks that the manifest declares a service for the messaging action, so the platform
        // can route push events to the app.
        assertNotNull(application.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(application.getPackageName()), 0));

        // Severity 16 lands on the critical channel, and the title and body come from the alert
        // object in mcs.
        Notification notification = receive(pushMessage("16", "{\"alert\":{\"title\":\"CPU high\",\"body\":\"Host x\"}}"));
        assertEquals(MainActivity.OMC_CRITICAL_ALERTS_CHANNEL, notification.getChannelId());
        assertEquals("CPU high", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Host x", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("alert/a16", tap.getStringExtra(Constants.NOTIFICATION_ROUTE));
        assertEquals("a16", tap.getStringExtra(Constants.NOTIFICATION_ALERT_ID));

        // Each pair is a severity string and the channel it must land on; the first value doubles
        // as the assertion message.
        String[][] channels = {{"32", MainActivity.OMC_FATAL_ALERTS_CHANNEL}, {"8", MainActivity.OMC_WARNING_ALERTS_CHANNEL},
                {"4", MainActivity.OMC_INFO_ALERTS_CHANNEL}, {"0", MainActivity.OMC_CLEAR_ALERTS_CHANNEL}, {"2", MainActivity.OMC_GENERAL_CHANNEL}};
        for (String[] channel : channels) {
            assertEquals(channel[0], channel[1], receive(pushMessage(channel[0], "{\"alert\":{\"title\":\"t\",\"body\":\"b\"}}")).getChannelId());
        }

        // With no mcs, the update type becomes the title.
        assertEquals("New alert", receive(pushMessage("4", null)).extras.getString(Notification.EXTRA_TITLE));
        // A message without the alert extras posts nothing, so receive returns null.
        assertEquals(null, receive(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "omc")));
    }

    @Test
    public void tokenRefreshReadsTheCurrentToken() {
        ShadowLog.clear();
        Robolectric.buildService(OMCFirebaseInstanceIdService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        // The service logs the token it read, so the first log line under its tag must end with
        // the current token.
        String logged = ShadowLog.getLogsForTag("OMCFirebaseIIdService").get(0).msg;
        assertTrue(logged, logged.endsWith(FirebaseInstanceId.getInstance().getToken()));
    }

    /**
     * Sets whether the app may write system settings, as the platform's app-op check reports it.
     */
    private static void allowWriteSettings(int mode) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), application.getPackageName(), mode);
    }

    @Test
    public void writeSettingsAskedAtStartUntilAnswered() {
        // Even with both grants in place, MainActivity launches WriteSettingsActivity at start
        // until the answer has been recorded.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        assertEquals(WriteSettingsActivity.class.getName(), startedAtLaunch.getComponent().getClassName());

        WriteSettingsActivity settings = Robolectric.buildActivity(WriteSettingsActivity.class, startedAtLaunch).setup().get();
        // Finding everything already granted, the settings screen stores true and finishes with
        // RESULT_OK.
        assertTrue(prefs().getBoolean(Constants.PREFERENCE_WRITE_SETTINGS, false));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
        // With the preference stored, a second start launches nothing.
        start();
        assertNull(startedAtLaunch);
    }

    @Test
    public void writeSettingsAskedThenStoragePermission() {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        WriteSettingsActivity settings = Robolectric.buildActivity(WriteSettingsActivity.class).setup().get();
        // Without the grant, the screen opens the system write-settings page for a result.
        Intent asked = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(settings).receiveResult(asked, Activity.RESULT_OK, null);
        assertTrue(prefs().getBoolean(Constants.PREFERENCE_WRITE_SETTINGS, false));
        // After the grant, the screen asks for storage permission with request code 300.
        assertEquals(300, shadowOf(settings).getLastRequestedPermission().requestCode);

        // Granting storage permission finishes the flow with RESULT_OK.
        settings.onRequestPermissionsResult(300, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void writeSettingsRefusedOrLeftWithBack() {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        ActivityController<WriteSettingsActivity> refused = Robolectric.buildActivity(WriteSettingsActivity.class).setup();
        shadowOf(refused.get()).receiveResult(shadowOf(refused.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused.get()).getResultCode());
        // The check reads with a default of true, so a false result proves that false was stored.
        assertFalse(prefs().getBoolean(Constants.PREFERENCE_WRITE_SETTINGS, true));
        assertTrue(refused.get().isFinishing());

        // Clears the stored answer so the back-press case starts as if never asked.
        prefs().edit().clear().commit();
        WriteSettingsActivity back = Robolectric.buildActivity(WriteSettingsActivity.class).setup().get();
        back.onBackPressed();
        assertFalse(prefs().getBoolean(Constants.PREFERENCE_WRITE_SETTINGS, true));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertTrue(back.isFinishing());
    }
}
