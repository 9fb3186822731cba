/*
 * Reads and writes usage-tracking preferences for a role, which comes from the first element of a
 * JSON array sent by the caller. Each preference key is the role string placed before a base
 * preference name, so each role keeps its own prompted, allow and low-bandwidth flags.
 * getUsageTrackingSettings returns these flags plus the current connection type as a JSON string,
 * and setUsageTrackingSettings stores new values from the same kind of array.
 */
package com.evlenex.internal.ent2.cloud.management.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evlenex.internal.ent2.cloud.management.Constants;
import com.evlenex.internal.ent2.cloud.management.network.NetworkManager;
import com.evlenex.internal.ent2.cloud.management.preferences.SharedPreferencesHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageTrackingUtil {

    private static String TAG = "UsageTrackingUtil";

    public static String getUsageTrackingSettings(Context context, JSONArray jsonArray, NetworkManager networkManager) {

        SharedPreferencesHandler prefsHandler = SharedPreferencesHandler.getInstance(context.getApplicationContext());

        JSONObject usageTrackingJSON = new JSONObject();

        // A null array or a missing role gives an empty string, so the keys fall back to the bare
        // preference names.
        String role = JSONUtil.getStringFromArray(jsonArray, Constants.JSON_ROLE);

        // Prompted
        String usageTrackingPromptedPref = getKey(Constants.PREFERENCE_USAGE_TRACKING_ACCEPTED, role);
        prefsHandler.getBoolean(usageTrackingJSON, usageTrackingPromptedPref, Constants.JSON_USAGE_TRACKING_PROMPTED);

        // Allow
        String usageTrackingAllowPref = getKey(Constants.PREFERENCE_USAGE_TRACKING_ALLOW, role);
        prefsHandler.getBoolean(usageTrackingJSON, usageTrackingAllowPref, Constants.JSON_USAGE_TRACKING_ALLOW);

        // Low Bandwidth
        String usageTrackingLowBandwidthPref = getKey(Constants.PREFERENCE_USAGE_TRACKING_LOW_BANDWIDTH, role);
        prefsHandler.getBoolean(usageTrackingJSON, usageTrackingLowBandwidthPref, Constants.JSON_USAGE_TRACKING_LOW_BANDWIDTH);

        try {
            usageTrackingJSON.put(Constants.PREFERENCE_CONNECTIVITY_TYPE, networkManager.getConnectionType());
        }
        catch(JSONException e) {
            Log.e(TAG, "Failed to add connection type to usage tracking settings. " + e.getMessage());
        }


        return usageTrackingJSON.toString();
    }

    /**
     * Returns false when the array is null or when reading its first element or its flags fails.
     * The editor is committed either way. Both flags are read before anything is put, so a missing
     * flag writes nothing.
     */
    public static boolean setUsageTrackingSettings(Context context, JSONArray jsonArray) {

        boolean success = false;

        if(jsonArray != null) {
            SharedPreferencesHandler prefsHandler = SharedPreferencesHandler.getInstance(context.getApplicationContext());

            SharedPreferences.Editor editor = prefsHandler.getPrefs().edit();

            try {

                JSONObject json = jsonArray.getJSONObject(0);
                String role = JSONUtil.getString(json, Constants.JSON_ROLE);

                if(json != null) {
                    boolean lowBandwidth = json.getBoolean(Constants.JSON_USAGE_TRACKING_LOW_BANDWIDTH);
                    boolean allow = json.getBoolean(Constants.JSON_USAGE_TRACKING_ALLOW);

                    String usageTrackingLowBandwidthPref = getKey(Constants.PREFERENCE_USAGE_TRACKING_LOW_BANDWIDTH, role);
                    editor.putBoolean(usageTrackingLowBandwidthPref, lowBandwidth);

                    // The allow setting is only stored when low bandwidth is not selected.
                    if(!lowBandwidth) {
                        String usageTrackingAllowPref = getKey(Constants.PREFERENCE_USAGE_TRACKING_ALLOW, role);
                        editor.putBoolean(usageTrackingAllowPref, allow);
                    }

                    String usageTrackingPromptedPref = getKey(Constants.PREFERENCE_USAGE_TRACKING_ACCEPTED, role);
                    boolean usageTrackingPrompted = prefsHandler.getBoolean(usageTrackingPromptedPref);
                    // Example: allow true with the prompted key unset marks it true; allow false
                    // never changes it.
                    if (!usageTrackingPrompted && allow) {
                        // mark prompt as seen if not already marked and if allow is enabled.
                        editor.putBoolean(usageTrackingPromptedPref, true);
                    }
                }

                success = true;
            }
            catch (Exception e) {
                Log.w(TAG, "Failed to get/set json object", e);
            }

            editor.commit();
        }

        return success;
    }

    /**
     * Example: role "admin" and preference "P" give the key "adminP".
     */
    private static String getKey(String preference, String role) {
        return role + preference;
    }
}
