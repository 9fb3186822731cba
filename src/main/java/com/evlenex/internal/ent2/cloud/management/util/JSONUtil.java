/*
 * Reads string attributes from org.json values, returning an empty string instead of null or an
 * exception; getStringFromArray picks the array element and then delegates to getString.
 */
package com.evlenex.internal.ent2.cloud.management.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    private static String TAG = "JSONUtil";

    public static String getStringFromArray(JSONArray array, String attribute) {
        return getStringFromArray(array, 0, attribute);
    }

    /**
     * An out-of-range index or a non-object element throws JSONException, which is logged and
     * gives the empty string.
     */
    public static String getStringFromArray(JSONArray array, int index, String attribute) {
        String stringValue = "";

        if(array != null) {
            try {
                JSONObject obj = array.getJSONObject(index);
                stringValue = getString(obj, attribute);
            }
            catch (JSONException e) {
                Log.e(TAG, "Failed to get attribute", e);
            }
        }

        return stringValue;
    }

    /**
     * Returns an empty string when obj is null, the attribute is absent or the read fails.
     */
    public static String getString(JSONObject obj, String attribute) {
        String stringValue = "";

        if(obj != null) {
            try {
                if(obj.has(attribute)) {
                    String value = obj.getString(attribute);
                    if(value != null) {
                        stringValue = value;
                    }
                }
            }
            catch (JSONException e) {
                Log.w(TAG, "Failed to get value", e);
            }
        }

        return stringValue;
    }
}
