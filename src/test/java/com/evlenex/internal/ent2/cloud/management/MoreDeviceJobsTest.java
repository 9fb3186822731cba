/*
 * Drives device-side plugin actions through AppHarness and checks what each one leaves behind on
 * Robolectric shadows: the media player, started intents, dialogs, haptic feedback, the keyguard
 * and accessibility services, and stored preferences. The sound test fills the static map of
 * DeviceMediaProvider and then registers the provider under the media store authority, so the
 * media queries the plugin makes are answered from those rows. The share tests first register
 * share targets with the package manager through install. They then read back the chooser intent
 * that the action started, through chooser and packages.
 */
package com.evlenex.internal.ent2.cloud.management;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.evlenex.internal.ent2.cloud.management.bo.Credential;
import com.evlenex.internal.ent2.cloud.management.media.OMCMobileSoundUtils;
import com.evlenex.internal.ent2.cloud.management.network.SessionCredentials;
import com.evlenex.internal.ent2.cloud.management.preferences.SharedPreferencesHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plugin jobs on the device: sounds, store, language, haptics, device checks, small actions,
 * share, and the encrypted preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreDeviceJobsTest extends AppHarness {

    /** The device's media store: its audio files (title, path, kind, volume), by id, in title order. */
    public static class DeviceMediaProvider extends ContentProvider {
        /**
         * Keyed by media id. Each value holds the title, the file path, the kind column name and
         * the volume name, in that order. LinkedHashMap returns rows in insertion order, so a test
         * controls the order by the order of its puts. The map is static and survives between
         * tests until it is cleared.
         */
        static final Map<String, String[]> sounds = new LinkedHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Columns come straight from the caller's projection. Any column other than _id and
            // _data is filled with the title.
            MatrixCursor cursor = new MatrixCursor(projection);
            String last = uri.getLastPathSegment();
            String wanted = last.matches("\\d+") ? last : args != null && args.length > 0 ? args[0] : null;
            // Only a selection starting with "(is_" acts as a kind filter, and it must equal "(" +
            // kind + "=1)" exactly, such as "(is_notification=1)". Any other selection is ignored.
            String kind = selection != null && selection.startsWith("(is_") ? selection : null;
            for (Map.Entry<String, String[]> sound : sounds.entrySet()) {
                // The first path segment is the volume, so a query on "internal" skips rows whose
                // fourth value is "external", and the other way round.
                if (uri.getPathSegments().get(0).equals(sound.getValue()[3]) && (wanted == null || wanted.equals(sound.getKey()))
                        && (kind == null || kind.equals("(" + sound.getValue()[2] + "=1)"))) {
                    List<Object> row = new ArrayList<>();
                    for (String column : projection) {
                        row.add(column.equals("_id") ? sound.getKey() : column.equals("_data") ? sound.getValue()[1] : sound.getValue()[0]);
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        /**
         * The write and type methods are not used by these tests and return nothing useful.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void startApp() {
        // Runs the AppHarness setup before each test, so activity, plugin and the exec/call
        // helpers are ready.
        start();
    }

    /**
     * Writes three bytes into app storage and registers a media entry of 1000 ms with no
     * preparation delay for that path. Without that entry, Robolectric's media player has nothing
     * to play for the source.
     */
    private File soundFile(String name) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(file.getAbsolutePath())), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return file;
    }

    private static MediaPlayer player() throws Exception {
        // Reads the player that OMCMobileSoundUtils keeps in a static field, so the test can check
        // its playing state directly.
        return ReflectionHelpers.getStaticField(OMCMobileSoundUtils.class, "mediaPlayer");
    }

    @Test
    public void notificationSounds() throws Exception {
        String chime = soundFile("chime.ogg").getAbsolutePath();
        String bell = soundFile("bell.ogg").getAbsolutePath();
        // Drops rows left in the static map by any earlier test.
        DeviceMediaProvider.sounds.clear();
        DeviceMediaProvider.sounds.put("3", new String[] {"Bell", bell, "is_notification", "internal"});
        DeviceMediaProvider.sounds.put("1", new String[] {"Chime", chime, "is_notification", "internal"});
        // Drum sits on the external volume, so it only shows up if the action queries both
        // volumes.
        DeviceMediaProvider.sounds.put("5", new String[] {"Drum", soundFile("drum.ogg").getAbsolutePath(), "is_notification", "external"});
        // Gone points at a path that does not exist, and Ring is a ringtone that shares Chime's
        // file. The list checked below holds three entries, Bell, Chime and Drum, so neither of
        // these appears.
        DeviceMediaProvider.sounds.put("2", new String[] {"Gone", "/nowhere/gone.ogg", "is_notification", "internal"});
        DeviceMediaProvider.sounds.put("4", new String[] {"Ring", chime, "is_ringtone", "internal"});
        // Routes the content resolver's media store queries to DeviceMediaProvider.
        Robolectric.setupContentProvider(DeviceMediaProvider.class, MediaStore.AUTHORITY);

        // The given id, name and path become the stored selection and play at once.
        exec("setAndPlayNotificationSound", new JSONObject().put("id", "sound-2").put("name", "Chime").put("path", chime));
        assertTrue(player().isPlaying());
        exec("stopNotificationSound");
        assertFalse(player().isPlaying());

        // The entry marked selected is the one whose path matches the selection stored above,
        // which is Chime at index 1.
        JSONArray sounds = new JSONArray(exec("getNotificationSounds"));
        assertEquals(3, sounds.length());
        assertEquals("sound-1", sounds.getJSONObject(0).getString("id"));
        assertEquals("Bell", sounds.getJSONObject(0).getString("name"));
        assertFalse(sounds.getJSONObject(0).getBoolean("selected"));
        assertEquals(chime, sounds.getJSONObject(1).getString("path"));
        assertTrue(sounds.getJSONObject(1).getBoolean("selected"));
        assertEquals("Drum", sounds.getJSONObject(2).getString("name"));

        // The system default sound is given as a content uri for media id 3, which the provider
        // maps to Bell's file.
        Uri bellUri = Uri.parse("content://media/internal/audio/media/3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, bellUri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Settings.System.putString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND, bellUri.toString());
        // With no argument, the action falls back to the system default. The stored selection then
        // records id "sound-0" and Bell's real file path, resolved through the provider.
        exec("setAndPlayNotificationSound");
        JSONObject stored = new JSONObject(SharedPreferencesHandler.getInstance(activity).get(Constants.NOTIFICATION_SOUND));
        assertEquals("sound-0", stored.getString("id"));
        assertEquals(bell, stored.getString("path"));
        // Indexing StatusMessages by the status ordinal turns the result into its text, "OK".
        assertEquals("OK", PluginResult.StatusMessages[call("playNotificationSound").next().getStatus()]);

        // Makes loading Bell's file throw, so playing the stored selection fails and the action
        // answers with an error text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse(bell)), new IOException("unreadable"));
        assertEquals("Failed to play notification sound", exec("playNotificationSound"));
    }

    @Test
    public void rateAppOpensTheStoreListing() throws Exception {
        exec("rateApp");
        Intent listing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, listing.getAction());
        assertEquals("market://details?id=com.evlenex.internal.ent2.cloud.management", listing.getDataString());
    }

    @Test
    public void userLanguageWithChineseScripts() throws Exception {
        // The default locale is global to the JVM, so it is restored in finally to keep other
        // tests unaffected.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("fr", "CA"));
            // For a language other than Chinese, only the language is returned and the country is
            // dropped: fr-CA gives "fr".
            assertEquals("fr", exec("getUserLanguage"));
            Locale.setDefault(new Locale("zh"));
            // Chinese gains a script. Plain zh and zh-CN get Hans, zh-TW gets Hant, and a present
            // country is appended after the script.
            assertEquals("zh-Hans", exec("getUserLanguage"));
            Locale.setDefault(new Locale("zh", "TW"));
            assertEquals("zh-Hant-TW", exec("getUserLanguage"));
            Locale.setDefault(new Locale("zh", "CN"));
            assertEquals("zh-Hans-CN", exec("getUserLanguage"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void hapticActionsGiveFeedbackOnTheWebView() throws Exception {
        View view = webView().getView();
        for (String action : new String[] {"hapticNotification", "hapticImpact", "vibrate"}) {
            // Performs a different feedback first, so the check below proves that the action
            // itself performed VIRTUAL_KEY and that the value is not left over from an earlier
            // call.
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            call(action).next();
            assertEquals(action, HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(view).lastHapticFeedbackPerformed());
        }
    }

    @Test
    public void touchIdAndAccessibilityChecks() throws Exception {
        // The result starts as false. After fingerprintReady it is true, and turning off keyguard
        // security alone makes it false again.
        assertEquals("false", exec("isTouchIdEnabled"));
        fingerprintReady();
        assertEquals("true", exec("isTouchIdEnabled"));
        shadowOf(activity.getSystemService(android.app.KeyguardManager.class)).setIsKeyguardSecure(false);
        assertEquals("false", exec("isTouchIdEnabled"));

        AccessibilityManager accessibility = activity.getSystemService(AccessibilityManager.class);
        shadowOf(accessibility).setEnabled(true);
        // Accessibility being enabled is not enough on its own. Touch exploration must also be on
        // before the action answers "true".
        assertEquals("false", exec("isAccessibilityEnabled"));
        shadowOf(accessibility).setTouchExplorationEnabled(true);
        assertEquals("true", exec("isAccessibilityEnabled"));
    }

    @Test
    public void smallActions() throws Exception {
        // The first call shows the spinner. The second still answers OK, but the shown-dialog
        // count stays at 1, so a repeated call opens no second dialog.
        call("showLoadingIndicator").next();
        assertEquals(PluginResult.Status.OK.ordinal(), call("showLoadingIndicator").next().getStatus());
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing() && spinner.isIndeterminate());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(PluginResult.Status.OK.ordinal(), call("hideLoadingIndicator").next().getStatus());
        assertFalse(spinner.isShowing());

        call("appToBackground").next();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // An unknown action makes execute return false rather than answering through the callback.
        assertFalse(plugin.execute("noSuchAction", new JSONArray(), new Answer()));
    }

    /**
     * Gives each package a resolver entry for the exact action and MIME type, with an activity
     * name built from the package. The share action discovers its targets from these entries.
     */
    private void install(String action, String type, String... packageNames) {
        for (String packageName : packageNames) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = packageName;
            info.activityInfo.name = packageName + ".Share";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action).setType(type), info);
        }
    }

    private Intent chooser() throws InterruptedException {
        // Uses await instead of a single read, so the check still works if the chooser starts
        // after exec has returned.
        Intent chooser = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    private static List<String> packages(Intent chooser) {
        List<String> packages = new ArrayList<>();
        // The main target comes first and the initial intents follow in order, so the list shows
        // the order in which the chooser offers them.
        packages.add(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        for (Parcelable initial : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            packages.add(((Intent) initial).getPackage());
        }
        return packages;
    }

    @Test
    public void shareTextToAllowedAppsMailFirst() throws Exception {
        // Four apps are installed. The Facebook one is left out of the targets, mail is placed
        // first, and messaging comes before notes.
        install(Intent.ACTION_SEND, "text/plain", "com.example.mail", "com.example.notes", "com.facebook.katana", "com.example.messaging");
        JSONObject share = new JSONObject().put("subject", "Alert").put("message", "Disk full")
                .put("desktopPage", "https://host/page").put("desktopPageLabel", "Desktop:");

        exec("share", share);
        Intent chooser = chooser();
        assertEquals(java.util.Arrays.asList("com.example.mail", "com.example.messaging", "com.example.notes"), packages(chooser));
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, target.getAction());
        // With no session, the shared text is only the message.
        assertEquals("Disk full", target.getStringExtra(Intent.EXTRA_TEXT));

        // Once a credential is set in SessionCredentials, the desktop label and page are appended
        // after a blank line.
        SessionCredentials.getInstance().set(activity, new Credential());
        exec("share", share);
        target = chooser().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Disk full\n\nDesktop:\nhttps://host/page", target.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareScreenshotThroughFileProvider() throws Exception {
        // The mail app accepts a multiple send of any type. Slack is registered only for a
        // plain-text send.
        install(Intent.ACTION_SEND_MULTIPLE, "*/*", "com.example.mail");
        install(Intent.ACTION_SEND, "text/plain", "com.Slack");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};

        // The screenshot is sent as Base64 without line breaks. The action decodes it into
        // share_images/share_image.png under the app's files directory.
        exec("share", new JSONObject().put("message", "Look").put("screenshot", Base64.encodeToString(png, Base64.NO_WRAP)));

        File image = new File(activity.getFilesDir(), "share_images/share_image.png");
        assertArrayEquals(png, Files.readAllBytes(image.toPath()));
        Intent chooser = chooser();
        assertEquals(java.util.Arrays.asList("com.example.mail", "com.Slack"), packages(chooser));
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> streams = target.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The stream is a content uri under the app's file provider authority, not a plain file
        // path.
        assertEquals(Uri.parse("content://com.evlenex.internal.ent2.cloud.management.fileprovider/share_images/share_image.png"), streams.get(0));
        // Slack, which only takes text, gets its own plain-text intent that carries no image
        // stream.
        Intent slack = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("text/plain", slack.getType());
        assertFalse(slack.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void encryptedPreferenceReadsBack() throws Exception {
        SharedPreferencesHandler handler = SharedPreferencesHandler.getInstance(activity);
        SharedPreferences.Editor editor = handler.getPrefs().edit();
        // set writes through the caller's editor, so nothing is stored until commit runs.
        handler.set(editor, "secret", "hunter2");
        editor.commit();

        String stored = handler.getPrefs().getString("secret", "");
        assertNotEquals("", stored);
        // The raw stored value is not empty and does not contain the plaintext. get with true
        // returns the decrypted value.
        assertFalse(stored.contains("hunter2"));
        assertEquals("hunter2", handler.get("secret", true));

        // Clearing the singleton makes getInstance build a new handler, which shows the value
        // still decrypts without the first instance's in-memory state.
        ReflectionHelpers.setStaticField(SharedPreferencesHandler.class, "instance", null);
        assertEquals("hunter2", SharedPreferencesHandler.getInstance(activity).get("secret", true));
    }
}
