/*
 * Wraps the app's default SharedPreferences in a single shared instance that reads and writes
 * strings, booleans, ints and whole JSON objects. Getters either return a value or copy it into a
 * caller's JSONObject, sometimes under a different name. Setters that take an Editor only stage
 * changes, while save, saveBoolean, setObject and remove commit on their own. Strings can pass
 * through encode on write and decode on read, so a value must be read with the same flag it was
 * written with.
 */
package com.evlenex.internal.ent2.cloud.management.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferencesHandler {

    /**
     * Public and mutable, so changing it changes the fallback used by every get overload that
     * takes no default.
     */
    public String DEFAULT_VALUE = "";
    private String TAG = getClass().getSimpleName();
    private SharedPreferences prefs;
    private static SharedPreferencesHandler instance;
    private OracleEncryption securePrefs;

    private SharedPreferencesHandler(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        securePrefs = new OracleEncryption(context);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. Only the first caller's
     * context is used, and contexts passed in later calls are ignored.
     */
    public static synchronized SharedPreferencesHandler getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferencesHandler(context);
        }
        return instance;
    }

    public String get(String key) {
        return get(key, DEFAULT_VALUE, false);
    }

    public String get(String key, String defaultValue) {
        return get(key, defaultValue, false);
    }

    public String get(String key, boolean encrypt) {
        return get(key, DEFAULT_VALUE, encrypt);
    }

    /**
     * With encrypt set, the default also goes through decode, so an empty or null default comes
     * back as "".
     */
    public String get(String key, String defaultValue, boolean encrypt) {
        String value = prefs.getString(key, defaultValue);
        return encrypt ? decode(value) : value;
    }

    /**
     * A null default is put into the JSON object as a null value, which org.json treats as
     * removing the key, so a missing preference leaves the key absent.
     */
    public void get(JSONObject json, String key) {
        get(json, key, null, false);
    }

    public void get(JSONObject json, String key, String defaultValue) {
        get(json, key, defaultValue, false);
    }

    public void get(JSONObject json, String key, String defaultValue, boolean shouldEncrypt) {
        String value = get(key, defaultValue, shouldEncrypt);

        try {
            json.put(key, value);
        } catch (Exception e) {
            Log.w(TAG, "Failed to add preference '" + key + "' to json object");
        }
    }

    /**
     * The value is stored under newKey, but a failure is logged with the original key.
     */
    public void get(JSONObject json, String key, String defaultValue, String newKey, boolean shouldEncrypt) {
        String value = get(key, defaultValue, shouldEncrypt);

        try {
            json.put(newKey, value);
        } catch (Exception e) {
            Log.w(TAG, "Failed to add preference '" + key + "' to json object");
        }
    }

    public void getInt(JSONObject json, String key, String newKey) {
        // A missing key reads as 0, so it can't be told apart from a stored 0.
        int value = prefs.getInt(key, 0);

        try {
            json.put(newKey, value);
        } catch (Exception e) {
            Log.w(TAG, "Failed to add preference '" + key + "' to json object");
        }
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void getBoolean(JSONObject json, String key) {
        getBoolean(json, key, null, false);
    }

    public void getBoolean(JSONObject json, String key, String newKey) {
        getBoolean(json, key, newKey, false);
    }

    public void getBoolean(JSONObject json, String key, String newKey, boolean defaultValue) {
        boolean value = getBoolean(key, defaultValue);

        // Falls back to the preference key when no JSON name is given.
        String finalKey = newKey == null ? key : newKey;
        try {
            json.put(finalKey, value);
        } catch (Exception e) {
            Log.w(TAG, "Failed to add preference '" + finalKey + "' to json object");
        }
    }

    public void set(SharedPreferences.Editor editor, JSONObject json, String key) {
        set(editor, json, key, false);
    }

    public void set(SharedPreferences.Editor editor, JSONObject json, String key, boolean encrypt) {
        try {
            String value = json.getString(key);
            set(editor, key, value, encrypt);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to get value from json object", e);
        }
    }

    /**
     * Encrypts by default, unlike get(key), which reads plain text, so read such values back with
     * get(key, true).
     */
    public void set(SharedPreferences.Editor editor, String key, String value) {
        set(editor, key, value, true);
    }

    /**
     * Only stages the write on the caller's editor; nothing is persisted until the caller commits
     * or applies it.
     */
    public void set(SharedPreferences.Editor editor, String key, String value, boolean encrypt) {
        value = encrypt ? encode(value) : value;
        editor.putString(key, value);
    }

    public void setBoolean(SharedPreferences.Editor editor, JSONObject json, String key) {
        try {
            boolean value = json.getBoolean(key);
            setBoolean(editor, key, value);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to get value from json object", e);
        }
    }

    public void setBoolean(SharedPreferences.Editor editor, String key, boolean value) {
        editor.putBoolean(key, value);
    }

    public void saveBoolean(String key, boolean value) {
        if (key != null) {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putBoolean(key, value);
            // commit writes synchronously and blocks the calling thread; its success result is
            // discarded.
            editor.commit();
        }
    }

    public void save(String key, String value) {
        // A null key or null value is skipped silently instead of being stored or removed.
        if (key != null && value != null) {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    public String decode(String encodedValue) {
        // Null and empty inputs short-circuit to "", so an empty string round-trips as an empty
        // string without calling the decoder.
        if (encodedValue == null || "".equals(encodedValue)) {
            return "";
        }

        return OracleEncryption.decode(encodedValue);
    }

    public String encode(String value) {
        if (value == null || "".equals(value)) {
            return "";
        }
        String encodedValue = OracleEncryption.encode(value);
        // Each char of the encoded text is narrowed to one byte through ISO-8859-1, and those
        // bytes are then re-read as UTF-8.
        encodedValue = encodeUtf8(encodedValue);
        return encodedValue;
    }

    public String encodeUtf8(String s) {
        byte[] ptext = s.getBytes(StandardCharsets.ISO_8859_1);
        String value = new String(ptext, StandardCharsets.UTF_8);
        if (value == null) {
            return "";
        }
        return value;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * A null object returns false and leaves storage untouched; otherwise the object's JSON text
     * is committed and the commit result is returned.
     */
    public boolean setObject(JSONObject obj, String key) {
        if (obj == null)
            return false;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, obj.toString());
        return editor.commit();
    }

    public JSONObject getObject(String key) {
        // Returns null both when the key is missing and when the stored text is not valid JSON, so
        // callers can only tell the two apart from the log.
        String strValue = prefs.getString(key, null);
        if (strValue == null) {
            LOG.e(TAG, String.format("Value for key %s is null.", key));
            return null;
        }
        JSONObject value = null;
        try {
            value = new JSONObject(strValue);
        } catch (JSONException e1) {
            LOG.e(TAG, String.format("Failed to create json object from value for key %s", key), e1);
        }
        return value;
    }

    /**
     * Commits at once; removing a key that does not exist is not treated as an error.
     */
    public boolean remove(String key) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(key);
        return editor.commit();
    }
}
