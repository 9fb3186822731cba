package com.evlenex.internal.ent2.cloud.management;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.support.v4.content.FileProvider;

import com.evlenex.internal.ent2.cloud.management.media.OMCMobileSoundUtils;
import com.evlenex.internal.ent2.cloud.management.network.SessionCredentials;
import com.evlenex.internal.ent2.cloud.management.preferences.SharedPreferencesHandler;
import com.evlenex.internal.ent2.cloud.management.util.ApplicationUtil;
import com.oracle.cloud.management.OMCPlugin;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaAccess;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainActivity as Android does and reaches OMCPlugin through Cordova's plugin manager, the
 * way the page's calls reach it. Robolectric keeps static fields between tests, so the app's
 * singletons are reset first.
 */
public abstract class AppHarness {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected OMCPlugin plugin;
    /** What the activity started first while starting, before the test's own calls. */
    protected Intent startedAtLaunch;

    @Before
    public void resetStatics() {
        ReflectionHelpers.setStaticField(SharedPreferencesHandler.class, "instance", null);
        ReflectionHelpers.setStaticField(ApplicationUtil.class, "webViewContext", null);
        ReflectionHelpers.setStaticField(OMCMobileSoundUtils.class, "mediaPlayer", new android.media.MediaPlayer());
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        SessionCredentials.getInstance().invalidate(RuntimeEnvironment.getApplication());
    }

    protected void start() {
        start(new Intent(Intent.ACTION_MAIN));
    }

    protected void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        startedAtLaunch = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).clearNextStartedActivities();
        // The device's web view reports the launch page as started and loaded, which ends Cordova's load timer
        WebView view = (WebView) webView().getView();
        shadowOf(view).getWebViewClient().onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        plugin = (OMCPlugin) webView().getPluginManager().getPlugin("OMCPlugin");
        assertNotNull(plugin);
        idle();
    }

    /** Gives the device an active, connected network of the given type. */
    protected static void connect(int type, String typeName, String subtypeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /** Fingerprint hardware with an enrolled finger, the permission and a secure lock screen. */
    protected static void fingerprintReady() {
        Application application = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager fingerprints = Shadow.extract(application.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(application.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(application.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        shadowOf(application).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The last script the app evaluated in the web view, once the main looper has run. */
    protected String lastJavascript() {
        idle();
        return shadowOf((WebView) webView().getView()).getLastEvaluatedJavascript();
    }

    protected CordovaWebView webView() {
        return CordovaAccess.appView(activity);
    }

    /** The first non-null value, waited for while the main looper runs what pool threads post. */
    protected static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("waited in vain");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A CallbackContext that keeps every result the plugin sends.
     */
    protected class Answer extends CallbackContext {
        final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Answer() {
            super("test", webView());
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
            super.sendPluginResult(pluginResult);
        }

        /** The next result, waited for while the main looper runs what the plugin posts to it. */
        public PluginResult next() throws InterruptedException {
            PluginResult result = await(results::poll);
            idle();
            return result;
        }
    }

    protected Answer call(String action, Object... args) throws Exception {
        Answer answer = new Answer();
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            array.put(arg);
        }
        if (!plugin.execute(action, array, answer)) {
            throw new AssertionError("unknown action " + action);
        }
        return answer;
    }

    /** The message of the action's first answer, as text. */
    protected String exec(String action, Object... args) throws Exception {
        return text(call(action, args).next());
    }

    protected static String text(PluginResult result) {
        return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
    }
}
