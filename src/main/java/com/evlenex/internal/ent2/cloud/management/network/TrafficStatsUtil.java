/*
 * Keeps running totals of bytes sent and received, plus the date counting began, in the app's
 * shared preferences. ready creates the start date and zeroes the totals on first use, the
 * connection code calls the increment methods after each request, and getTrafficResults reports
 * the totals as short readable sizes in a JSON string. reset zeroes both totals and stamps a new
 * start date.
 */
package com.evlenex.internal.ent2.cloud.management.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Formatter;
import android.util.Log;

import com.evlenex.internal.ent2.cloud.management.Constants;
import com.evlenex.internal.ent2.cloud.management.preferences.SharedPreferencesHandler;

import java.util.Date;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class TrafficStatsUtil {

	private static String TAG = "TrafficStatsUtil";
	
	/**
	 * An empty stored date means counting never began, so reset starts it; an existing date and
	 * totals are kept.
	 */
	public static void ready(Context context) {
		SharedPreferencesHandler prefsHandler = SharedPreferencesHandler.getInstance(context.getApplicationContext());
		String value = prefsHandler.getPrefs().getString(Constants.PREFERENCE_TRAFFIC_SINCE_DATE, "");
		if ("".equals(value)) {
		   reset(context);
		}
	}
	
	public static String getTrafficResults(Context context) {

		SharedPreferencesHandler prefsHandler = SharedPreferencesHandler.getInstance(context.getApplicationContext());
		JSONObject json = new JSONObject();
		// Totals are stored as int, so they can't go past 2147483647 bytes; Formatter turns them
		// into short size strings for the current locale.
		int intReceivedBytes = prefsHandler.getPrefs().getInt(Constants.PREFERENCE_TRAFFIC_RECEIVED_BYTES, 0);
		int intTransmittedBytes = prefsHandler.getPrefs().getInt(Constants.PREFERENCE_TRAFFIC_TRANSMITTED_BYTES, 0);
		String strReceivedBytes = Formatter.formatShortFileSize(context, intReceivedBytes);
		String strTransmittedBytes = Formatter.formatShortFileSize(context, intTransmittedBytes);
		
		try {
			json.put(Constants.JSON_TRAFFIC_RECEIVED_BYTES, strReceivedBytes);
			json.put(Constants.JSON_TRAFFIC_TRANSMITTED_BYTES, strTransmittedBytes);
		} catch (Exception e) {
			Log.e(TAG, "Failed to update traffic results. " + e.getMessage());
		}
		
		prefsHandler.get(json, Constants.PREFERENCE_TRAFFIC_SINCE_DATE, prefsHandler.DEFAULT_VALUE, Constants.JSON_TRAFFIC_SINCE_DATE, false);

		return json.toString();
	}
		

	public static void reset(Context context) {
		SharedPreferencesHandler prefsHandler = SharedPreferencesHandler.getInstance(context.getApplicationContext());		
		SharedPreferences.Editor editor = prefsHandler.getPrefs().edit();
		editor.putInt(Constants.PREFERENCE_TRAFFIC_RECEIVED_BYTES, 0);
		editor.putInt(Constants.PREFERENCE_TRAFFIC_TRANSMITTED_BYTES, 0);
		editor.putString(Constants.PREFERENCE_TRAFFIC_SINCE_DATE, new Date().toString());
		// commit writes at once and blocks until done, so the zeroed values are stored before the
		// method returns.
		editor.commit();
	}

	/**
	 * Static synchronized, so both increment methods share the class lock and one read-add-write
	 * can't interleave with another and lose bytes.
	 */
	public static synchronized void incrementReceivedBytes(Context c, int byteLength) {

		SharedPreferencesHandler prefsHandler = SharedPreferencesHandler.getInstance(c.getApplicationContext());
		int receivedBytes = prefsHandler.getPrefs().getInt(Constants.PREFERENCE_TRAFFIC_RECEIVED_BYTES, 0);	
		// Worked case: at 2147483640, adding 20 wraps to a negative total. The next call sees it
		// below zero, resets both totals and the date, and does not add its own bytes.
		if (receivedBytes < 0) {  // Prevent negative overflow.
			reset(c);			
			return;
		} 	
		
		SharedPreferences.Editor editor = prefsHandler.getPrefs().edit();
		editor.putInt(Constants.PREFERENCE_TRAFFIC_RECEIVED_BYTES, receivedBytes + byteLength);
		editor.commit();		
	}

	public static synchronized void incrementTransmittedBytes(Context c, int byteLength) {

		SharedPreferencesHandler prefsHandler = SharedPreferencesHandler.getInstance(c.getApplicationContext());
		int transmittedBytes = prefsHandler.getPrefs().getInt(Constants.PREFERENCE_TRAFFIC_TRANSMITTED_BYTES, 0);	
		// Same rule as for received bytes; a reset here also zeroes the received total.
		if (transmittedBytes < 0) { // Prevent negative overflow.
			reset(c);
			return;
		} 
		SharedPreferences.Editor editor = prefsHandler.getPrefs().edit();
		editor.putInt(Constants.PREFERENCE_TRAFFIC_TRANSMITTED_BYTES, transmittedBytes + byteLength);
		editor.commit();				
	}
	
}
