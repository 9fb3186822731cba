package com.evlenex.internal.ent2.cloud.management;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.evlenex.internal.ent2.cloud.management.media.OMCMobileSoundUtils;
import com.evlenex.internal.ent2.cloud.management.messaging.NotificationHandler;
import com.evlenex.internal.ent2.cloud.management.network.LoginUtil;
import com.evlenex.internal.ent2.cloud.management.network.OMCSystemWebViewClient;
import com.evlenex.internal.ent2.cloud.management.network.TrafficStatsUtil;
import com.evlenex.internal.ent2.cloud.management.preferences.SharedPreferencesHandler;
import com.evlenex.internal.ent2.cloud.management.util.AccountUtil;
import com.evlenex.internal.ent2.cloud.management.util.ApplicationUtil;

import java.util.Set;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location where the Oracle Mobile Cloud Android Application is started from.
 * This activity extends off the CordovaActivity, which loads the HybridApp's
 * html to run within a webview.
 */
public class MainActivity extends CordovaActivity {

    private static final String TAG = "MainActivity";

    // Stored preferences for the application
    private SharedPreferencesHandler sharedPreferencesHandler;
    
    // Ids of the notification channels used in the app
    public static final String OMC_FATAL_ALERTS_CHANNEL = "OMC_FATAL_ALERTS_CHANNEL";
    public static final String OMC_CRITICAL_ALERTS_CHANNEL = "OMC_CRITICAL_ALERTS_CHANNEL";
    public static final String OMC_WARNING_ALERTS_CHANNEL = "OMC_WARNING_ALERTS_CHANNEL";
    public static final String OMC_INFO_ALERTS_CHANNEL = "OMC_INFO_ALERTS_CHANNEL";
    public static final String OMC_CLEAR_ALERTS_CHANNEL = "OMC_CLEAR_ALERTS_CHANNEL";
    public static final String OMC_GENERAL_CHANNEL = "OMC_GENERAL_CHANNEL";
    
    @SuppressLint("NewApi")
    private void createChannel(String channelId, String displayName, String desc , int importance) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationManager mgr = getSystemService(NotificationManager.class);
        if (mgr != null) {
          if (mgr.getNotificationChannel(channelId) != null) {
            return;
          }
        }
        NotificationChannel channel = new NotificationChannel(channelId, displayName, importance);
        channel.setDescription(desc);

        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        if (mgr != null) {
          mgr.createNotificationChannel(channel);
        }
      }
    }
    
    /**
     * Creates all the notification channels used in the app
     */
    private void createNotificationChannels()
    {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
        createChannel(OMC_FATAL_ALERTS_CHANNEL,
        getResources().getString(R.string.omc_fatal_channel),
        getResources().getString(R.string.omc_fatal_channel_description),
        NotificationManager.IMPORTANCE_HIGH);
        
        createChannel(OMC_CRITICAL_ALERTS_CHANNEL,
        getResources().getString(R.string.omc_critical_channel),
        getResources().getString(R.string.omc_critical_channel_description),
        NotificationManager.IMPORTANCE_HIGH);
        
        createChannel(OMC_WARNING_ALERTS_CHANNEL,
        getResources().getString(R.string.omc_warning_channel),
        getResources().getString(R.string.omc_warning_channel_description),
        NotificationManager.IMPORTANCE_DEFAULT);
        
        createChannel(OMC_INFO_ALERTS_CHANNEL,
        getResources().getString(R.string.omc_info_channel),
        getResources().getString(R.string.omc_info_channel_description),
        NotificationManager.IMPORTANCE_DEFAULT);
        
        createChannel(OMC_CLEAR_ALERTS_CHANNEL,
        getResources().getString(R.string.omc_clear_channel),
        getResources().getString(R.string.omc_clear_channel_description),
        NotificationManager.IMPORTANCE_DEFAULT);
        
        createChannel(OMC_GENERAL_CHANNEL,
          getResources().getString(R.string.omc_general_channel),
          getResources().getString(R.string.omc_general_channel_description),
          NotificationManager.IMPORTANCE_DEFAULT);
      }
    }

    @Override
    public void init() {
        super.init();
        appView.clearCache();
        appView.clearHistory();
        
        createNotificationChannels();

        // Need to create the preferences for all our data now 
        sharedPreferencesHandler = SharedPreferencesHandler.getInstance(this.getApplicationContext());
        
        // Install the app's own web view client, which is given the bundled assets
        AssetManager assetManager = this.getAssets();
        ((WebView) this.appView.getView()).setWebViewClient(new OMCSystemWebViewClient(this.getApplicationContext(), (SystemWebViewEngine)this.appView.getEngine(), assetManager));
        
        TrafficStatsUtil.ready(getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Make sure the preference are ready for use
        init();

        // Ask for the write-settings permission until WriteSettingsActivity has recorded an answer
        if (!sharedPreferencesHandler.getPrefs().contains(Constants.PREFERENCE_WRITE_SETTINGS)) {
            startActivity(new Intent(this, WriteSettingsActivity.class));
        }

        // determine if we received a notification if so, handle the notification accordingly.
        Intent intent = getIntent();
        appLaunchHandler(intent);
        
        loadUrl(this.launchUrl);
    }

	private void appLaunchHandler(Intent intent) {
		SharedPreferencesHandler preferencesHandler = getSharedPreferencesHandler();
		// Ensure automatic login defaults to disabled
        LoginUtil.disableAutomaticLogin(preferencesHandler);
        AccountUtil.disableOpenAccount(preferencesHandler);
        if(isOpenUriIntent(intent))
        {
          AccountUtil.setOpenAccount(getOpenAccountDetails(intent), preferencesHandler);
        }
        else
        {
            LoginUtil.enableAutomaticLogin(this.getApplicationContext(), preferencesHandler);
            if(intent != null)
            {
                // Handle notification presses, start the application or redirect the webview accordingly
                NotificationHandler.onNotificationTap(intent, this.sharedPreferencesHandler);
            }
        }
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // handle when the application was ready
        if(intent != null) {
        	if (isOpenUriIntent(intent))
			{
        		openAppFromUri(intent);
			} else {
        		NotificationHandler.onNotificationTap(intent.getExtras());

			}
        }
    }

	private void openAppFromUri(Intent intent)
	{
		JSONObject openAccountDetails = getOpenAccountDetails(intent);
		
		if(openAccountDetails != null) {
			ApplicationUtil.evaluateJavaScript(Constants.DOCUMENT_OPEN_APP_FUNCTION + "(" + openAccountDetails.toString() + ")");
		}
	}

	/**
	 * Returns true if the intent is a custom URI that triggers this app to open from another application
	 * @param toCheck the intent to check
	 * @return true for an omc://open URI
	 */
	private boolean isOpenUriIntent(Intent toCheck) 
	{
		final String open = "open";
		String host;
		String scheme;
		if (toCheck != null)
		{
			Uri data = toCheck.getData();
			if (data != null && data.isHierarchical()) {
				scheme = toCheck.getData().getScheme();
				host = toCheck.getData().getHost();
	    	    
	    	    return "omc".equals(scheme) && open.equals(host);
			}
		}
		
		return false;
	}

	private JSONObject getOpenAccountDetails(Intent toParse)
	{
		JSONObject retVal = null;
		
		if(toParse != null)
		{
			Uri data = toParse.getData();
			if(data != null)
			{
				retVal = new JSONObject();
				Set<String> params = data.getQueryParameterNames();
				
				try
				{
					for(String param : params)
					{
						String value = data.getQueryParameter(param);
						if(value != null)
						{
							retVal.put(param, value);
						}
					}
					String page = data.getQueryParameter("page");
					if(page != null)
					{
						// Translate route param from Uri to match what we expect from the notification
						retVal.put(Constants.NOTIFICATION_ROUTE, page);
					}
				}
				catch(JSONException e)
				{
					Log.e(TAG, "Error adding parameters for open app", e);
				}
			}
		}
		
		return retVal;
	}

	public SharedPreferencesHandler getSharedPreferencesHandler() {
		return sharedPreferencesHandler;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Handle the pause event
		OMCMobileSoundUtils.stop();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
