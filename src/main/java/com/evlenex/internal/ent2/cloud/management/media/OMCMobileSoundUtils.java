/*
 * Manages the user's notification sound. Device notification tones are listed as JSON, a chosen
 * tone is kept in shared preferences under Constants.NOTIFICATION_SOUND as a JSON object with name
 * and path, and that choice is read back for playback. getNotificationSounds flags the entry whose
 * title and path both match the stored object. setNotificationSound writes the object, falling
 * back to the system default tone. getNotificationSound turns the stored path into a Uri, or the
 * default notification Uri, and both playNotificationSound and NotificationHandler rely on it. One
 * static MediaPlayer is shared by playback and stop.
 */
package com.evlenex.internal.ent2.cloud.management.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.evlenex.internal.ent2.cloud.management.Constants;
import com.evlenex.internal.ent2.cloud.management.preferences.SharedPreferencesHandler;

import java.io.File;

import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OMCMobileSoundUtils {

    private static String TAG = "OMCMobileSoundUtils";

    /**
     * One player for the whole process. Each play resets and reuses it under its own monitor, so
     * starting a new sound stops the previous one.
     */
    private static MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * To retrieve the list of notification sounds currently supported by the device
     *
     * @param context
     * @return JSON array as string containing the notification sounds
     */
    public static String getNotificationSounds(Context context) {
        JSONArray soundsArray = new JSONArray();

        RingtoneManager ringtoneManager = new RingtoneManager(context);
        // Restricts the cursor to notification tones, leaving out ringtones and alarms.
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = ringtoneManager.getCursor();

        // get selected notification sound
        SharedPreferencesHandler sharedPreferencesHandler = SharedPreferencesHandler.getInstance(context.getApplicationContext());
        SharedPreferences prefs = sharedPreferencesHandler.getPrefs();
        // Null when no sound has been chosen yet. Otherwise a JSON string that must carry "name"
        // and "path".
        String notificationSound = prefs.getString(Constants.NOTIFICATION_SOUND, null);

        Log.d(TAG, "selected notification sound: " + notificationSound);

        String selectedSoundTitle = null;
        String selectedSoundPath = null;

        // If parsing fails or a key is missing, the selected title and path stay null, so no entry
        // is marked selected.
        if (notificationSound != null) {
            try {
                JSONObject soundObj = new JSONObject(notificationSound);
                selectedSoundTitle = soundObj.getString("name");
                selectedSoundPath = soundObj.getString("path");
            } catch (Exception e) {
                Log.e(TAG, "Failed to get selected sound attributes", e);
            }
        }

        // Ids start at "sound-1" and only increase when an entry is actually added, so they stay
        // contiguous when tones are skipped. "sound-0" is the id setNotificationSound gives the
        // default tone.
        int i = 1;

        while (cursor.moveToNext()) {
            String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            title = title.replace("'", "'");
            String rawUri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
            String soundId = cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
            // The URI column holds the collection URI without the row id. Appending "/" plus the
            // id, for example collection + "/17", gives an item URI whose last segment MediaUtils
            // parses as the media id.
            Uri uri = Uri.parse(rawUri + "/" + soundId);
            ContentResolver contentResolver = context.getContentResolver();
            File file = MediaUtils.getFileForContentUri(contentResolver, uri);
            // Tones that cannot be mapped to a file, or whose file does not exist, are left out of
            // the list.
            if (file != null && file.exists()) {
                String path = file.getAbsolutePath();

                JSONObject sound = new JSONObject();
                // An entry is selected only when both its title and its absolute path equal the
                // stored name and path.
                boolean selected = (title != null && title.equals(selectedSoundTitle) && path != null && path.equals(selectedSoundPath));
                try {
                    sound.put("id", "sound-" + i);
                    sound.put("name", title);
                    sound.put("path", path);
                    sound.put("selected", selected);

                    Log.d(TAG, "sound: " + sound);

                    soundsArray.put(sound);
                    i++;
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to get notification sound", e);
                    cursor.close();
                    // On a put failure the cursor is closed and null is returned instead of a
                    // partial list.
                    return null;
                }
            }
        }

        cursor.close();
        // The result looks like [{"id":"sound-1","name":"...","path":"...","selected":false}].
        return soundsArray.toString();
    }

    /**
     * To set notification sound
     *
     * @param context
     * @param sound   json array with single json object representing the notification sound
     * @return true if successful, false if failed
     */
    public static boolean setNotificationSound(Context context, JSONArray sound) {
        // Stores the chosen sound. The first array element is saved as given, or else the system
        // default tone is described with id, name and path.
        SharedPreferencesHandler sharedPreferencesHandler = SharedPreferencesHandler.getInstance(context.getApplicationContext());

        try {
            ContentResolver contentResolver = context.getContentResolver();
            JSONObject selectedSound;

            // isNull(0) is true both for an empty array and for a JSON null in slot 0, so [] and
            // [null] both select the system default tone.
            if (sound.isNull(0)) {
                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
                String title = ringtone.getTitle(context);
                File file = MediaUtils.getFileForContentUri(contentResolver, uri);
                if (file != null) {
                    String path = file.getAbsolutePath();
                    selectedSound = new JSONObject();
                    LOG.d(TAG, selectedSound.toString());
                    try {
                        selectedSound.put("id", "sound-0");
                        selectedSound.put("name", title);
                        selectedSound.put("path", path);
                    } catch (JSONException je) {
                        Log.e(TAG, "Failed to set notification sound", je);
                    }
                } else {
                    // If the default tone cannot be resolved to a file, the method returns false
                    // and leaves the stored preference unchanged.
                    return false;
                }
            } else {
                // getJSONObject throws JSONException when slot 0 is not an object; this is caught
                // below and the method returns false.
                selectedSound = sound.getJSONObject(0);
            }

            LOG.d(TAG, "setting selected notification sound: " + selectedSound);
            // The readers in this class expect this entry to parse back as a JSON object with
            // "name" and "path".
            sharedPreferencesHandler.setObject(selectedSound, Constants.NOTIFICATION_SOUND);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to set notification sound", e);
            return false;
        }

        return true;
    }

    /**
     * To play the selected notification sound
     *
     * @param context
     * @return true if sound plays, false if failed
     */
    public static boolean playNotificationSound(Context context) {
        try {

            // get selected notification sound
            Uri soundUri = getNotificationSound(context);

            if (soundUri != null) {
                // Locking the shared player keeps two callers from interleaving the stop, reset,
                // prepare and start sequence.
                synchronized (mediaPlayer) {
                    mediaPlayer.stop();
                    // reset returns the player to its idle state, which setDataSource requires.
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    mediaPlayer.setDataSource(context, soundUri);
                    // prepare is synchronous, so the calling thread blocks until the sound is
                    // loaded.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                }

                return true;
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable data source or an illegal player state, is logged
            // and reported as false.
            Log.e(TAG, "Failed to play notification sound", e);
        }

        return false;
    }

    /**
     * To stop notification sound if playing
     */
    public static void stop() {
        // Stops only while a sound is playing, so calling it when idle does nothing.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * To get notification sound uri
     *
     * @param context
     * @return uri of the notification sound
     */
    public static Uri getNotificationSound(Context context) {
        Uri soundUri;

        // get selected notification sound
        SharedPreferencesHandler sharedPreferencesHandler = SharedPreferencesHandler.getInstance(context.getApplicationContext());
        String soundPath = null;

        // Without a handler, soundPath stays null and the system default notification Uri is
        // returned.
        if (sharedPreferencesHandler != null) {
            SharedPreferences prefs = sharedPreferencesHandler.getPrefs();
            String notificationSound = prefs.getString(Constants.NOTIFICATION_SOUND, null);

            if (notificationSound != null) {
                try {
                    JSONObject soundObj = new JSONObject(notificationSound);
                    soundPath = soundObj.getString("path");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to get selected sound attributes", e);
                }
            }
        }

        if (soundPath != null) {
            // The stored absolute file path is turned directly into a Uri.
            soundUri = Uri.parse(soundPath);
        } else {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        Log.d(TAG, "get notification sound uri: " + soundUri);

        return soundUri;
    }
}
