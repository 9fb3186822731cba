/*
 * Bridges JavaScript calls from a Cordova web view to native Android features: login and stored
 * accounts, usage logging, notification sounds, screen orientation, haptics, licence agreement and
 * device information. execute matches the action name against a chain of string comparisons and,
 * for most actions, hands the work to Cordova's thread pool, where the callback is answered.
 * Helpers built once in pluginInitialize (network manager, usage logger, fingerprint helper and
 * the host activity's shared-preferences handler) are reused by those actions. Login and account
 * actions record their callback in a static slot first, so onActivityResult can later answer the
 * same JavaScript call when a keyguard activity returns. onDestroy releases the network manager.
 */
package com.oracle.cloud.management;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.evlenex.internal.ent2.cloud.management.Constants;
import com.evlenex.internal.ent2.cloud.management.EulaActivity;
import com.evlenex.internal.ent2.cloud.management.KeyboardListener;
import com.evlenex.internal.ent2.cloud.management.MainActivity;
import com.evlenex.internal.ent2.cloud.management.bo.Credential;
import com.evlenex.internal.ent2.cloud.management.fingerprint.FingerprintUtil;
import com.evlenex.internal.ent2.cloud.management.logging.UsageLogManager;
import com.evlenex.internal.ent2.cloud.management.media.OMCMobileSoundUtils;
import com.evlenex.internal.ent2.cloud.management.messaging.NotificationHandler;
import com.evlenex.internal.ent2.cloud.management.network.LoginUtil;
import com.evlenex.internal.ent2.cloud.management.network.NetworkManager;
import com.evlenex.internal.ent2.cloud.management.network.SessionCredentials;
import com.evlenex.internal.ent2.cloud.management.network.TrafficStatsUtil;
import com.evlenex.internal.ent2.cloud.management.preferences.SharedPreferencesHandler;
import com.evlenex.internal.ent2.cloud.management.share.ShareHandler;
import com.evlenex.internal.ent2.cloud.management.util.AccountUtil;
import com.evlenex.internal.ent2.cloud.management.util.ApplicationUtil;
import com.evlenex.internal.ent2.cloud.management.util.HapticFeedbackUtil;
import com.evlenex.internal.ent2.cloud.management.util.KeyboardUtil;
import com.evlenex.internal.ent2.cloud.management.util.LocaleUtil;
import com.evlenex.internal.ent2.cloud.management.util.OrientationType;
import com.evlenex.internal.ent2.cloud.management.util.OrientationUtil;
import com.evlenex.internal.ent2.cloud.management.util.PlayStoreUtil;
import com.evlenex.internal.ent2.cloud.management.util.UsageTrackingUtil;
import com.evlenex.internal.ent2.cloud.management.util.VersionUtil;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each action answers its JavaScript caller through the CallbackContext handed to execute; actions
 * that may finish in another activity also record that context in the static field so
 * onActivityResult can reach it.
 */
public class OMCPlugin extends CordovaPlugin {

    /**
     * Written from thread-pool workers by login, autoLogin, addAccount, updateAccount and
     * getEnvComputeType, and read on the activity-result path, so volatile makes the latest write
     * visible across threads. Being static, it is one slot for all instances: a newer action
     * overwrites an older pending one, and onActivityResult answers whichever was stored last.
     */
    private static volatile CallbackContext lastCallbackContext;

    /**
     * Taken from the host MainActivity rather than created here, so preference reads such as the
     * licence-agreement flag see the same store as the activity.
     */
    private SharedPreferencesHandler sharedPreferencesHandler;

    /**
     * Created in pluginInitialize with the web view; the usage logger, the usage tracking getter
     * and the connection-info action depend on it, and onDestroy releases it.
     */
    private NetworkManager networkManager;

    /**
     * Built from networkManager and sharedPreferencesHandler; logout and the two log-writing
     * actions use it.
     */
    private UsageLogManager usageLogger;

    /**
     * Receives this plugin as well as the activity; it is passed into the login, account and
     * session-context helpers and answers the isTouchIdEnabled action.
     */
    private FingerprintUtil fingerprintUtil;

    private KeyboardListener keyboardListener;

    /**
     * Null whenever no dialog is on screen. Read and written only inside runOnUiThread blocks, so
     * show and hide requests are serialized on the UI thread.
     */
    private ProgressDialog loadingIndicator;

    /**
     * Derived from the runtime class, so for this class the log tag is OMCPlugin; a subclass would
     * log under its own name.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * Every field set here is dereferenced by the actions in execute without null checks. The cast
     * requires the Cordova host activity to be a MainActivity, otherwise a ClassCastException ends
     * initialization.
     */
    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();

        sharedPreferencesHandler = ((MainActivity) cordova.getActivity()).getSharedPreferencesHandler();
        networkManager = new NetworkManager(cordova.getActivity(), webView);
        // Order matters: the logger is constructed from networkManager and the preferences
        // handler, which must already be assigned.
        usageLogger = new UsageLogManager(cordova.getActivity(), networkManager, sharedPreferencesHandler);
        fingerprintUtil = new FingerprintUtil(this, cordova.getActivity());
        ApplicationUtil.setWebViewContext(webView);

        // getView may return null, hence the check; haptic feedback is only switched on here,
        // never off.
        View view = webView.getView();
        if (view != null && view.isHapticFeedbackEnabled() == false) {
            view.setHapticFeedbackEnabled(true);
        }

        // The keyboard listener is constructed on a pool thread, so pluginInitialize returns
        // before it exists and the field may still be null just afterwards.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                keyboardListener = new KeyboardListener(cordova.getActivity());
            }
        });
    }

    @Override
    public void onDestroy() {
        // The network manager is released with the web view before Cordova's own teardown runs.
        networkManager.destroy(webView);
        super.onDestroy();
    }

    /**
     * Returns true for each recognized action and false otherwise, which Cordova reports to
     * JavaScript as an invalid action. Returning true only means the action was accepted: most
     * results are sent later from a pool thread. Arguments are read inside the workers, so a
     * malformed args array fails there rather than here, except for isClientCompatible.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        if ("login".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // Stored before LoginUtil.login so that a result arriving in onActivityResult
                    // under the login request code is delivered to this call and not an older one.
                    lastCallbackContext = callbackContext;
                    LoginUtil.login(fingerprintUtil, cordova.getActivity(), args, callbackContext);
                }
            });
            return true;
        }

        else if ("autoLogin".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {

                    lastCallbackContext = callbackContext;
                    // The raw args become a Credential and then JSON; that same JSON feeds both
                    // the automatic login and the session-information merge below.
                    Credential loginCredential = new Credential(args);
                    JSONObject loginJsonObject = loginCredential.toJson();
                    JSONObject loginStatusJsonObject = LoginUtil.automaticLogin(cordova.getActivity(), loginJsonObject);

                    // The status object from automaticLogin is passed in and replaced by what
                    // getSessionInformation returns, and that final object is sent to JavaScript
                    // as a string.
                    loginStatusJsonObject = ApplicationUtil.getSessionInformation(cordova.getActivity(), sharedPreferencesHandler,
                            fingerprintUtil, loginJsonObject, loginStatusJsonObject);

                    callbackContext.success(loginStatusJsonObject.toString());
                }
            });

            return true;
        }

        else if ("logout".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // The log entry is optional: with null args, or a first element that cannot be
                    // read, the warning is logged and logout proceeds with a null entry.
                    String loggingEntry = null;
                    if (args != null) {
                        try {
                            // An empty array throws here as well and takes the same fallback.
                            loggingEntry = args.getString(0);
                        }
                        catch (JSONException e) {
                            Log.w(TAG, "failed to get log entry message from json");
                        }
                    }
                    Credential credential = SessionCredentials.getInstance().get();
                    int logoutStatusCode = LoginUtil.logout(cordova.getActivity(), credential, usageLogger, loggingEntry);
                    // The numeric status code from LoginUtil.logout goes back with OK status;
                    // JavaScript must inspect the number itself, as the plugin never turns it into
                    // an error callback.
                    PluginResult r = new PluginResult(PluginResult.Status.OK, logoutStatusCode);
                    callbackContext.sendPluginResult(r);
                }
            });

            return true;
        }

        else if ("getNotificationToken".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    String token = ApplicationUtil.getPushNotificationToken();
                    callbackContext.success(token);
                }
            });

            return true;
        }

        else if ("showLoadingIndicator".equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // The null check keeps repeated show calls from stacking dialogs: a second
                    // show while one is visible does nothing. The dialog has no title or message
                    // and is indeterminate.
                    if (loadingIndicator == null) {
                        loadingIndicator = ProgressDialog.show(cordova.getActivity(), null, null, true);
                    }
                }
            });
            // Success is sent right away from the calling thread, before the posted block has
            // necessarily shown the dialog.
            callbackContext.success();
            return true;
        }

        else if ("hideLoadingIndicator".equals(action)) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (loadingIndicator != null) {
                        // Dismiss, then clear the field so a later show creates a fresh dialog;
                        // hide with no dialog open does nothing and still reports success.
                        loadingIndicator.dismiss();
                        loadingIndicator = null;
                    }
                }
            });
            callbackContext.success();
            return true;
        }

        else if ("getReleaseVersion".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    callbackContext.success(ApplicationUtil.getReleaseVersion(cordova.getActivity()));
                }
            });

            return true;
        }

        else if ("resetTrafficCount".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    Context c = cordova.getActivity().getApplicationContext();
                    // Both traffic actions use the application context rather than the activity.
                    TrafficStatsUtil.reset(c);
                    callbackContext.success();
                }
            });

            return true;
        }

        else if ("getTrafficCount".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    Context c = cordova.getActivity().getApplicationContext();
                    callbackContext.success(TrafficStatsUtil.getTrafficResults(c));
                }
            });

            return true;
        }

        else if ("showEndUserLicenseAgreement".equals(action)) {
            // Runs on the calling thread and reports success as soon as the activity is started,
            // not when the user accepts; acceptance is read later through
            // isEndUserLicenseAgreementAccepted.
            Intent intent = new Intent(cordova.getActivity(), EulaActivity.class);
            cordova.getActivity().startActivity(intent);
            callbackContext.success();
            return true;
        }

        else if ("isEndUserLicenseAgreementAccepted".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // Reads the flag stored under PREFERENCE_EULA_ACCEPTED and returns it as a
                    // boolean OK result.
                    boolean accepted = sharedPreferencesHandler.getBoolean(Constants.PREFERENCE_EULA_ACCEPTED);
                    PluginResult result = new PluginResult(PluginResult.Status.OK, accepted);
                    callbackContext.sendPluginResult(result);
                }
            });

            return true;
        }

        else if ("getUsageTrackingSettings".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    Context c = cordova.getActivity().getApplicationContext();
                    // Unlike setUsageTrackingSettings, the getter also receives networkManager
                    // along with the args.
                    callbackContext.success(UsageTrackingUtil.getUsageTrackingSettings(c, args, networkManager));
                }
            });

            return true;
        }

        else if ("setUsageTrackingSettings".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    Context c = cordova.getActivity().getApplicationContext();
                    // The helper's boolean is returned with OK status, so a false result arrives
                    // through the success callback, not the error callback.
                    boolean success = UsageTrackingUtil.setUsageTrackingSettings(c, args);
                    PluginResult result = new PluginResult(PluginResult.Status.OK, success);
                    callbackContext.sendPluginResult(result);
                }
            });

            return true;
        }

        else if ("getNetworkConnectionInfo".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    callbackContext.success(networkManager.getConnectionType());
                }
            });

            return true;
        }

        else if ("setSupportedOrientations".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        // A missing or non-numeric first argument throws JSONException and is
                        // handled by the catch below.
                        int orientationTypeValue = args.getInt(0);
                        OrientationType oType = OrientationType.getOrientationType(orientationTypeValue);

                        // getOrientationType yields null for a value with no matching
                        // OrientationType; for such a value n the caller receives
                        // {"error":"invalid orientation: n"} and the orientation is left
                        // unchanged.
                        if (oType == null) {
                            String errMsg = "invalid orientation: " + orientationTypeValue;
                            Log.e(TAG, errMsg);
                            // The error text is placed inside the {"error":...} wrapper as a JSON
                            // string.
                            callbackContext.error(String.format("{\"error\":%s}", JSONObject.quote(errMsg)));
                            return;
                        }

                        OrientationUtil.setSupportedOrientations(oType, cordova.getActivity());
                        callbackContext.success();
                    }
                    catch (JSONException e) {
                        // The exception message is sent in the same error wrapper as the
                        // invalid-orientation case, so JavaScript can handle both alike.
                        String errMsg = e.getMessage();
                        Log.e(TAG, errMsg, e);
                        callbackContext.error(String.format("{\"error\":%s}", JSONObject.quote(errMsg)));
                    }
                }
            });

            return true;
        }

        else if ("hideKeyboard".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    KeyboardUtil.hide(cordova.getActivity());
                    callbackContext.success();
                }
            });

            return true;
        }

        else if ("getNotificationSounds".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    Context c = cordova.getActivity().getApplicationContext();
                    // A null result from the sound helper is the only case mapped to the error
                    // callback.
                    String result = OMCMobileSoundUtils.getNotificationSounds(c);
                    if (result != null) {
                        callbackContext.success(result);
                    }
                    else {
                        callbackContext.error("Failed to get notification sounds");
                    }
                }
            });
            return true;
        }

        else if ("setAndPlayNotificationSound".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    Context c = cordova.getActivity().getApplicationContext();
                    // Stores the chosen sound from args and plays it; success is sent whatever
                    // playNotificationSound returns, whereas the playNotificationSound action
                    // reports false as an error.
                    OMCMobileSoundUtils.setNotificationSound(c, args);
                    OMCMobileSoundUtils.playNotificationSound(c);
                    callbackContext.success();
                }
            });
            return true;
        }

        else if ("playNotificationSound".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    Context c = cordova.getActivity().getApplicationContext();
                    boolean success = OMCMobileSoundUtils.playNotificationSound(c);
                    if (success) {
                        callbackContext.success();
                    }
                    else {
                        callbackContext.error("Failed to play notification sound");
                    }
                }
            });
            return true;
        }

        else if ("stopNotificationSound".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // Stopping needs no context and reports success unconditionally.
                    OMCMobileSoundUtils.stop();
                    callbackContext.success();
                }
            });
            return true;
        }

        else if ("writeMetricLog".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // Both log actions share writeUsageEntry and differ only in the type constant;
                    // success is sent once writeUsageEntry returns.
                    usageLogger.writeUsageEntry(cordova.getActivity().getApplicationContext(), args, usageLogger.TYPE_METRIC);
                    callbackContext.success();
                }
            });
            return true;
        }

        else if ("writeUsageLog".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    usageLogger.writeUsageEntry(cordova.getActivity().getApplicationContext(), args, usageLogger.TYPE_USAGE);
                    callbackContext.success();
                }
            });
            return true;
        }

        else if ("rateApp".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    PlayStoreUtil.showAppDetails(cordova.getActivity());
                    callbackContext.success();
                }
            });
            return true;
        }

        else if ("getUserLanguage".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    callbackContext.success(LocaleUtil.getLanguage());
                }
            });
            return true;
        }

        else if ("hapticNotification".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // The three haptic actions hand the web view's view to HapticFeedbackUtil and
                    // report success unconditionally.
                    HapticFeedbackUtil.notification(webView.getView());
                    callbackContext.success();
                }
            });
            return true;
        }
        else if ("hapticImpact".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    HapticFeedbackUtil.impact(webView.getView());
                    callbackContext.success();
                }
            });
            return true;
        }
        else if ("vibrate".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    HapticFeedbackUtil.vibrate(webView.getView());
                    callbackContext.success();
                }
            });
            return true;
        }

        else if ("isClientCompatible".equals(action)) {
            // Read on the calling thread, so a missing first argument throws JSONException out of
            // execute before any work is queued.
            final String minimumSupportedVersion = args.getString(0);
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    boolean isCompatible = VersionUtil.isClientCompatible(minimumSupportedVersion, cordova.getActivity());
                    // An incompatible client gets the alert from VersionUtil and still receives
                    // false as an OK result, so JavaScript learns the outcome either way.
                    if (isCompatible == false) {
                        VersionUtil.showIncompatibleAlert(cordova.getActivity());
                    }
                    PluginResult result = new PluginResult(PluginResult.Status.OK, isCompatible);
                    callbackContext.sendPluginResult(result);
                }
            });

            return true;
        }

        else if ("showNotificationMessage".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // args are passed straight to NotificationHandler; success is reported once
                    // showNotification returns.
                    NotificationHandler.showNotification(cordova.getActivity(), args);
                    callbackContext.success();
                }
            });

            return true;
        }

        else if ("isTouchIdEnabled".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // FingerprintUtil's answer goes back as a boolean OK result; false is not an
                    // error.
                    boolean isTouchIdEnabled = fingerprintUtil.isFingerprintEnabled();
                    PluginResult result = new PluginResult(PluginResult.Status.OK, isTouchIdEnabled);
                    callbackContext.sendPluginResult(result);
                }
            });

            return true;
        }

        else if ("isAccessibilityEnabled".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    boolean isAccessibilityEnabled = ApplicationUtil.isAccessibilityEnabled(cordova.getActivity());
                    PluginResult result = new PluginResult(PluginResult.Status.OK, isAccessibilityEnabled);
                    callbackContext.sendPluginResult(result);
                }
            });

            return true;
        }

        else if ("getAccounts".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    Context c = cordova.getActivity().getApplicationContext();
                    ArrayList<String> accounts = AccountUtil.getAccounts(c);
                    // ArrayList.toString joins items as [a, b] without quoting, so two accounts x
                    // and y reach JavaScript as the string [x, y], not as a JSON array.
                    callbackContext.success(accounts.toString());
                }
            });

            return true;
        }

        else if ("getAccount".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    Context c = cordova.getActivity().getApplicationContext();
                    callbackContext.success(AccountUtil.getAccount(c, args));
                }
            });

            return true;
        }

        else if ("getApplicationSessionContext".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // The helper's JSON object is sent as a string, the same format autoLogin
                    // uses.
                    JSONObject obj = ApplicationUtil.getApplicationSessionContext(cordova.getActivity(), sharedPreferencesHandler,
                            fingerprintUtil);
                    callbackContext.success(obj.toString());
                }
            });

            return true;
        }

        else if ("addAccount".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // Recorded first so that onActivityResult under
                    // FINGERPRINT_KEYGUARD_ACCOUNT_AUTHENTICATION can answer this call;
                    // AccountUtil.addAccount also receives the callback directly.
                    lastCallbackContext = callbackContext;
                    AccountUtil.addAccount(fingerprintUtil, cordova.getActivity(), args, callbackContext);
                }
            });

            return true;
        }

        else if ("removeAccount".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    Context c = cordova.getActivity().getApplicationContext();
                    // A false return from removeAccount becomes the error callback with the text
                    // failed.
                    boolean accountRemoved = AccountUtil.removeAccount(c, args);
                    if (accountRemoved) {
                        callbackContext.success();
                    }
                    else {
                        callbackContext.error("failed");
                    }
                }
            });

            return true;
        }

        else if ("updateAccount".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // Recorded for onActivityResult under
                    // FINGERPRINT_KEYGUARD_UPDATE_ACCOUNT_AUTHENTICATION, the code whose success
                    // path replaces an existing account.
                    lastCallbackContext = callbackContext;
                    AccountUtil.updateAccount(fingerprintUtil, cordova.getActivity(), args, callbackContext);
                }
            });

            return true;
        }

        else if ("appToBackground".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // Moves the whole task to the background, not just this activity; the callback
                    // succeeds right after.
                    cordova.getActivity().moveTaskToBack(true);
                    callbackContext.success();
                }
            });
            return true;
        }
        else if ("getEnvComputeType".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    // This action also overwrites the shared callback slot; its own result is the
                    // integer from loadComputeTypeUrl, sent as a numeric success.
                    lastCallbackContext = callbackContext;
                    int computeTypeValue = LoginUtil.loadComputeTypeUrl(cordova.getActivity(), args);
                    callbackContext.success(computeTypeValue);
                }
            });
            return true;
        }

        else if ("share".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // ShareHandler receives the callback and answers it; nothing is sent here.
                    ShareHandler.share(args, cordova.getActivity(), callbackContext);
                }
            });
            return true;
        }

        // Unmatched action names fall through to false.
        return false;
    }

    /**
     * handle the results of the login and account activities started by this plugin
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request codes other than the three fingerprint keyguard codes are only logged.
        Log.d(TAG, "cordova activity result. request code: " + requestCode + ", result code: " + resultCode);
        // Read once here, so every branch answers the callback of the most recent pending action.
        // Without one there is nobody to answer.
        final CallbackContext callbackContext = getLastCallbackContext();
        // lastCallbackContext stays null until login, autoLogin, addAccount, updateAccount or
        // getEnvComputeType has run.
        if (callbackContext == null) {
            return;
        }

        if (requestCode == Constants.FINGERPRINT_KEYGUARD_LOGIN_AUTHENTICATION) {
            // Only RESULT_OK counts as success; a cancelled keyguard or any other result code
            // takes the error branch.
            boolean loginRequestSuccess = (resultCode == Activity.RESULT_OK);
            if (loginRequestSuccess) {
                // On success the session credential is authenticated on a pool thread, off the
                // thread that delivered the activity result, and its numeric status is returned as
                // OK.
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        Credential credential = SessionCredentials.getInstance().get();
                        int loginStatusCode = LoginUtil.authenticate(cordova.getActivity(), credential);
                        Log.d(TAG, "authentication status code returned to client: " + loginStatusCode);
                        PluginResult result = new PluginResult(PluginResult.Status.OK, loginStatusCode);
                        // setKeepCallback(false) closes the JavaScript callback, so this is the
                        // final answer to that call.
                        result.setKeepCallback(false);
                        callbackContext.sendPluginResult(result);
                    }
                });
            }
            else {
                // Failure is answered at once with ERROR status and the value -2, the same value
                // the account branches below use.
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, -2);
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            }
        }

        else if (requestCode == Constants.FINGERPRINT_KEYGUARD_ACCOUNT_AUTHENTICATION
                || requestCode == Constants.FINGERPRINT_KEYGUARD_UPDATE_ACCOUNT_AUTHENTICATION) {
            // The Credential is built from the session credential before the session is
            // invalidated, and the account is stored from this object afterwards.
            Credential credential = new Credential(SessionCredentials.getInstance().get());
            // The session is invalidated whether or not the keyguard succeeded.
            SessionCredentials.getInstance().invalidate(cordova.getActivity().getApplicationContext());
            boolean requestSuccess = (resultCode == Activity.RESULT_OK);
            if (requestSuccess) {
                // Adding stores a new account; updating replaces the existing one with the same credential.
                if (requestCode == Constants.FINGERPRINT_KEYGUARD_ACCOUNT_AUTHENTICATION) {
                    AccountUtil.addAccount(cordova.getActivity().getApplicationContext(), credential);
                }
                else {
                    AccountUtil.replaceAccount(cordova.getActivity().getApplicationContext(), credential);
                }
                // Both add and update report success as OK with the value 200.
                PluginResult result = new PluginResult(PluginResult.Status.OK, 200);
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            }
            else {
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, -2);
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            }
        }
    }

    /**
     * Public and static so code outside this plugin instance can reach the pending callback; it
     * may return null, and onActivityResult checks for that.
     */
    public static CallbackContext getLastCallbackContext() {
        return lastCallbackContext;
    }
}
