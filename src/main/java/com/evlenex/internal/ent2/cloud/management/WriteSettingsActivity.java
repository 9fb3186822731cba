/*
 * Asks for two permissions in turn and records the outcome under PREFERENCE_WRITE_SETTINGS. First
 * comes system write-settings on Android M and later, through the system settings screen and
 * onActivityResult. Then comes WRITE_EXTERNAL_STORAGE, through the runtime permission dialog and
 * onRequestPermissionsResult. The caller receives RESULT_OK or RESULT_CANCELED. MainActivity
 * launches this activity only while that key is absent.
 */
package com.evlenex.internal.ent2.cloud.management;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.evlenex.internal.ent2.cloud.management.preferences.SharedPreferencesHandler;

import org.apache.cordova.LOG;

public class WriteSettingsActivity extends Activity {
	
	private static final String TAG = "WriteSettingsActivity";
	/**
	 * Distinct codes let each callback check that the result is for its own request.
	 */
	private static final int WRITE_SETTINGS_REQ_CODE = 200;
	private static final int WRITE_EXTERNAL_STORAGE_REQ_CODE = 300;
	
    private WriteSettingsActivity mContext;
    private SharedPreferencesHandler prefs;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Set a global variable for the current context
		mContext = this;
		
		prefs = SharedPreferencesHandler.getInstance(getApplicationContext());
		checkWriteSettings();
	}
	
	private void checkWriteSettings()
	{
		// Settings.System.canWrite exists only from M on; the version check short-circuits first,
		// so older versions go straight to the storage check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
			requestWriteSettingsPermission();
		} else if (!hasWriteExternalStoragePermission()) {
			requestWriteExternalStoragePermission();
		} else {
			// Reached only when both permissions are already held, so the activity finishes at
			// once without any UI.
			prefs.saveBoolean(Constants.PREFERENCE_WRITE_SETTINGS, true);
			setResult(Activity.RESULT_OK, this.getIntent());
			finish();
		}
	}
	
	private void requestWriteSettingsPermission() {
		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		// The package: URI opens the write-settings page for this app in particular.
		intent.setData(Uri.parse("package:" + mContext.getPackageName()));
		startActivityForResult(intent, WRITE_SETTINGS_REQ_CODE);
	}
	
	private void requestWriteExternalStoragePermission() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Ask for storage access if it has not been granted yet
			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					WRITE_EXTERNAL_STORAGE_REQ_CODE );
		}
	}
	
	private boolean hasWriteExternalStoragePermission() {
		return (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
	}
	
	@SuppressLint("NewApi")
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean checkExternal = false;
		Intent intent = this.getIntent();
		// Defaults to cancelled and is upgraded to RESULT_OK only when the permission is confirmed
		// granted.
		setResult(RESULT_CANCELED, intent);
		if (requestCode == WRITE_SETTINGS_REQ_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				prefs.saveBoolean(Constants.PREFERENCE_WRITE_SETTINGS, true);
				setResult(Activity.RESULT_OK, intent);
				checkExternal = true;
			} else {
				// A refusal is stored as false, so the key now exists and MainActivity stops
				// launching this activity.
				prefs.saveBoolean(Constants.PREFERENCE_WRITE_SETTINGS, false);
			}
		}
		// The storage request follows only when write-settings was granted; a refusal or any other
		// request code finishes right away.
		if (checkExternal && !hasWriteExternalStoragePermission()) {
			requestWriteExternalStoragePermission();
		} else {
			finish();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		Intent intent = this.getIntent();
		setResult(RESULT_CANCELED, intent);
		// The length check covers an interrupted request, which Android reports with an empty
		// results array.
		if (requestCode == WRITE_EXTERNAL_STORAGE_REQ_CODE && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = this.getIntent();
		setResult(Activity.RESULT_OK, intent);
		
		// Leaving by back with no recorded answer stores false, which also stops MainActivity from
		// prompting again.
		if (!prefs.getPrefs().contains(Constants.PREFERENCE_WRITE_SETTINGS)) {
			LOG.d(TAG, "onBackPressed: Build.VERSION.SDK_INT = ", Build.VERSION.SDK_INT);
			prefs.saveBoolean(Constants.PREFERENCE_WRITE_SETTINGS, false);
		}
		// The result stays RESULT_OK only when the stored answer is true.
		if (!prefs.getPrefs().getBoolean(Constants.PREFERENCE_WRITE_SETTINGS, false)) {
			setResult(Activity.RESULT_CANCELED, intent);
		}
		finish();
		super.onBackPressed();
	}
}
