/*
 * Runs the plugin's server-facing actions against a ManagementServer that is started before each
 * test and stopped after it. A test changes the server's answers through its public fields and
 * reads what arrived through registeredToken and logs. exec returns an action's answer text
 * directly. call returns an Answer whose next() is read only after confirmCredential has answered
 * the device credential prompt that the action started. Results are checked as status-code
 * strings, in the app's shared preferences, in SessionCredentials and on the server.
 */
package com.evlenex.internal.ent2.cloud.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.evlenex.internal.ent2.cloud.management.network.OMCSystemWebViewClient;
import com.evlenex.internal.ent2.cloud.management.network.SessionCredentials;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import omcserver.ManagementServer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The jobs that talk to the management service, against its stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest extends AppHarness {

    /**
     * JUnit creates a new test instance for each test, so each test gets a fresh server and
     * accounts do not carry over.
     */
    private final ManagementServer server = new ManagementServer();

    @Before
    public void startServer() throws Exception {
        // Registers the tenant, user and password that account() logs in with.
        server.addAccount("acme", "bob", "secret");
        server.start(0, 0);
        // The app starts only after the server is running.
        start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** An account without a version counts as a trusted site and is reached over HTTPS. */
    private JSONObject account() throws Exception {
        // The id "acme-bob" is the key that getAccount, updateAccount and removeAccount use later.
        return new JSONObject().put("id", "acme-bob").put("displayName", "Acme").put("url", server.httpsUrl())
                .put("tenant", "acme").put("user", "bob").put("password", "secret");
    }

    /** An account with a version and no trusted flag, reached over plain HTTP. */
    private JSONObject httpAccount() throws Exception {
        return account().put("url", server.httpUrl()).put("credentialVersion", "1.0.0");
    }

    /** Answers the device's credential prompt that the action started, then takes the action's answer. */
    private PluginResult confirmCredential(Answer answer, int requestCode, int resultCode) throws InterruptedException {
        // Waits for the activity started for a result, checks it used the expected request code,
        // then returns the given result code as if the user had confirmed or cancelled.
        ShadowActivity.IntentForResult started = await(() -> shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(requestCode, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, resultCode, null);
        return answer.next();
    }

    @Test
    public void loginReplacesAccountAndRegistersForPush() throws Exception {
        // An account with the same id is saved beforehand, so login has to replace it rather than
        // add a second one.
        prefs().edit().putStringSet(Constants.PREFERENCE_ACCOUNTS,
                java.util.Collections.singleton(new JSONObject().put("id", "acme-bob").toString())).commit();

        assertEquals("200", exec("login", account()));

        // The server holds this device's push token for bob, and the preference records that
        // registration happened.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.registeredToken("acme", "bob"));
        assertTrue(prefs().getBoolean(Constants.REGISTERED_FOR_NOTIFICATIONS, false));
        assertEquals("Acme", new JSONObject(exec("getAccount", "acme-bob")).getString("displayName"));

        // Logging in as a second user moves the push registration: bob's token is removed and
        // carol's is set.
        server.addAccount("acme", "carol", "pass");
        assertEquals("200", exec("login", account().put("id", "acme-carol").put("user", "carol").put("password", "pass")));
        assertNull(server.registeredToken("acme", "bob"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.registeredToken("acme", "carol"));
    }

    @Test
    public void loginStatusCodes() throws Exception {
        // 401 is a wrong password. 404 is an unreachable loopback port. 495 is a versioned account
        // without the trusted flag pointing at the HTTPS url.
        assertEquals("401", exec("login", account().put("password", "wrong")));
        assertEquals("404", exec("login", account().put("url", "http://127.0.0.1:1")));
        assertEquals("495", exec("login", account().put("credentialVersion", "1.0.0")));

        // When the server has push turned off, login answers 497 and the registration flag stays
        // false.
        server.pushConfigured = false;
        assertEquals("497", exec("login", account()));
        assertFalse(prefs().getBoolean(Constants.REGISTERED_FOR_NOTIFICATIONS, false));

        // A minimum client version above the app's gives 498 and shows an alert titled with the
        // unsupported-version string.
        server.minClientVersion = "9.0";
        assertEquals("498", exec("login", account()));
        assertEquals(activity.getString(R.string.UNSUPPORTED_APP_VERSION),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void loginThroughDeviceCredential() throws Exception {
        fingerprintReady();

        // Asking to remember the password while fingerprint is ready makes login ask for the
        // device credential first, under the login request code. Confirming gives 200.
        assertEquals("200", text(confirmCredential(call("login", account().put("rememberPassword", true)),
                Constants.FINGERPRINT_KEYGUARD_LOGIN_AUTHENTICATION, Activity.RESULT_OK)));

        // Cancelling the prompt ends in an ERROR result whose text is "-2".
        PluginResult result = confirmCredential(call("login", account().put("rememberPassword", true)),
                Constants.FINGERPRINT_KEYGUARD_LOGIN_AUTHENTICATION, Activity.RESULT_CANCELED);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("-2", text(result));
    }

    @Test
    public void autoLoginMergesStatusIntoSessionAndClearsFlag() throws Exception {
        // The automatic-login flag is set so that autoLogin reports the "auto" mode.
        prefs().edit().putBoolean(Constants.PREFERENCE_SESSION_AUTOMATIC_LOGIN, true).commit();

        JSONObject session = new JSONObject(exec("autoLogin", account()));

        JSONObject startup = session.getJSONObject("startup");
        assertEquals("auto", startup.getString("mode"));
        assertTrue(startup.getJSONObject("response").getBoolean("login"));
        assertEquals(200, startup.getJSONObject("response").getInt("statusCode"));
        // The flag is cleared after use, so it is read as false even with true as the default.
        assertFalse(prefs().getBoolean(Constants.PREFERENCE_SESSION_AUTOMATIC_LOGIN, true));
    }

    @Test
    public void logoutUnregistersSendsLogAndEndsSession() throws Exception {
        assertEquals("200", exec("login", account()));
        // The argument is a JSON string literal, hence the escaped quotes. logout answers 201.
        assertEquals("201", exec("logout", "\"signed out\""));

        assertNull(server.registeredToken("acme", "bob"));
        // The last batch the server received ends with the logout message.
        JSONArray posted = new JSONArray(server.logs.get(server.logs.size() - 1));
        assertEquals("signed out", posted.getJSONObject(posted.length() - 1).getString("message"));
        assertNull(SessionCredentials.getInstance().get());
        assertFalse(prefs().contains(Constants.PREFERENCE_ACTIVE_ACCOUNT));
    }

    @Test
    public void sessionContextDefaultThenAutoAfterRestartWithSavedAccount() throws Exception {
        assertEquals("default", new JSONObject(exec("getApplicationSessionContext")).getJSONObject("startup").getString("mode"));

        assertEquals("200", exec("login", httpAccount()));
        // Restarting after a successful HTTP login changes the reported mode from "default" to
        // "auto", with status 200.
        start();

        JSONObject session = new JSONObject(exec("getApplicationSessionContext"));
        assertEquals("auto", session.getJSONObject("startup").getString("mode"));
        assertEquals(200, session.getJSONObject("startup").getJSONObject("response").getInt("statusCode"));
    }

    @Test
    public void accountsAreAddedReadUpdatedAndRemoved() throws Exception {
        assertEquals("200", exec("login", account()));
        // addAccount checks the login against the server, so a wrong password gives 401 and
        // nothing is saved.
        assertEquals("401", exec("addAccount", httpAccount().put("id", "other").put("password", "wrong")));

        assertEquals("200", exec("addAccount", httpAccount().put("rememberPassword", true)));
        assertTrue(exec("getAccounts").contains("acme-bob"));
        // Without fingerprint ready, rememberPassword is stored as false even though it was asked
        // for. The same holds on update.
        assertFalse(new JSONObject(exec("getAccount", "acme-bob")).getBoolean("rememberPassword"));

        assertEquals("200", exec("updateAccount", httpAccount().put("rememberPassword", true).put("displayName", "Renamed")));
        assertEquals("Renamed", new JSONObject(exec("getAccount", "acme-bob")).getString("displayName"));
        assertFalse(new JSONObject(exec("getAccount", "acme-bob")).getBoolean("rememberPassword"));

        // Removing an unknown id answers "failed". Removing the saved account empties the list and
        // clears the active account.
        assertEquals("failed", exec("removeAccount", "unknown"));
        exec("removeAccount", "acme-bob");
        assertEquals("[]", exec("getAccounts"));
        assertFalse(prefs().contains(Constants.PREFERENCE_ACTIVE_ACCOUNT));
    }

    @Test
    public void accountsThroughDeviceCredential() throws Exception {
        fingerprintReady();

        // With fingerprint ready, add and update each confirm under their own request code, and
        // rememberPassword is then kept as true.
        assertEquals("200", text(confirmCredential(call("addAccount", httpAccount().put("rememberPassword", true)),
                Constants.FINGERPRINT_KEYGUARD_ACCOUNT_AUTHENTICATION, Activity.RESULT_OK)));
        assertTrue(new JSONObject(exec("getAccount", "acme-bob")).getBoolean("rememberPassword"));

        assertEquals("200", text(confirmCredential(call("updateAccount", httpAccount().put("rememberPassword", true).put("displayName", "Renamed")),
                Constants.FINGERPRINT_KEYGUARD_UPDATE_ACCOUNT_AUTHENTICATION, Activity.RESULT_OK)));
        assertEquals("Renamed", new JSONObject(exec("getAccount", "acme-bob")).getString("displayName"));
    }

    @Test
    public void envComputeType() throws Exception {
        JSONObject url = new JSONObject().put("url", server.httpUrl());
        // The default server gives 1. "EC" gives 2 whether or not it is sent in the body, and "XC"
        // gives 3. No url gives -1, and the HTTPS url gives 495.
        assertEquals("1", exec("getEnvComputeType", url));
        server.computeType = "EC";
        assertEquals("2", exec("getEnvComputeType", url));
        server.computeTypeInBody = true;
        assertEquals("2", exec("getEnvComputeType", url));
        server.computeType = "XC";
        assertEquals("3", exec("getEnvComputeType", url));

        assertEquals("-1", exec("getEnvComputeType", new JSONObject()));
        assertEquals("495", exec("getEnvComputeType", new JSONObject().put("url", server.httpsUrl())));
    }

    @Test
    public void clientCompatibility() throws Exception {
        // "0.9.5" passes with no alert. "1.2" fails and shows the upgrade alert, whose positive
        // button opens the store listing.
        assertEquals("true", exec("isClientCompatible", "0.9.5"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        assertEquals("false", exec("isClientCompatible", "1.2"));
        android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.PLEASE_UPGRADE_APP), shadowOf(alert).getMessage());
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the click before the started activity is read.
        idle();
        assertEquals("market://details?id=com.evlenex.internal.ent2.cloud.management",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * A minimal request that carries only a method and url, with no headers, and is not for the
     * main frame.
     */
    private static WebResourceRequest request(final String method, final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void pageRequestsAreProxiedToTheAccountServer() throws Exception {
        WebView view = (WebView) webView().getView();
        OMCSystemWebViewClient client = (OMCSystemWebViewClient) shadowOf(view).getWebViewClient();
        // Before any login there is no account to forward to, so the client answers 500.
        assertEquals(500, client.shouldInterceptRequest(view, request("GET", "http://omc/serviceapi/entities")).getStatusCode());

        assertEquals("200", exec("login", account()));
        // Reads the received-bytes counter first, to check that it grows by exactly the body
        // length.
        int before = prefs().getInt(Constants.PREFERENCE_TRAFFIC_RECEIVED_BYTES, 0);
        WebResourceResponse response = client.shouldInterceptRequest(view, request("GET", "http://omc/serviceapi/entities"));

        assertEquals(200, response.getStatusCode());
        String body = new String(response.getData().readAllBytes(), "UTF-8");
        // The server echoes the user as tenant.user and the request path, showing the request was
        // forwarded with the logged-in account.
        assertEquals("acme.bob", new JSONObject(body).getString("user"));
        assertEquals("/serviceapi/entities", new JSONObject(body).getString("path"));
        assertEquals(before + body.length(), prefs().getInt(Constants.PREFERENCE_TRAFFIC_RECEIVED_BYTES, 0));

        // A preflight OPTIONS request is answered with 200 and a wildcard allowed origin.
        WebResourceResponse options = client.shouldInterceptRequest(view, request("OPTIONS", "http://omc/serviceapi/entities"));
        assertEquals(200, options.getStatusCode());
        assertEquals("*", options.getResponseHeaders().get("Access-Control-Allow-Origin"));
    }

    @Test
    public void usageLogIsSentAtOnceOrSyncedPastTheSizeLimit() throws Exception {
        assertEquals("200", exec("login", account()));
        // With true, the entry is posted at once as a batch of one.
        exec("writeUsageLog", "\"now\"", true);
        assertEquals(1, new JSONArray(server.logs.get(0)).length());

        // On Wi-Fi, a metric entry and five usage entries of 1000 characters each are written.
        // Once the usage file passes its size limit, all six go out as one batch with the metric
        // entry first.
        connect(ConnectivityManager.TYPE_WIFI, "WIFI", "");
        String big = "x".repeat(1000);
        exec("writeMetricLog", "{\"load\":1}", true);
        for (int i = 0; i < 5; i++) {
            exec("writeUsageLog", "\"" + big + "\"");
        }
        assertEquals(2, server.logs.size());
        JSONArray synced = new JSONArray(server.logs.get(1));
        assertEquals(6, synced.length());
        assertEquals("metric", synced.getJSONObject(0).getString("filename"));
        assertEquals(1, synced.getJSONObject(0).getJSONObject("message").getInt("load"));
        // A length of zero shows that usage.txt was emptied after the sync.
        assertEquals(0, new File(activity.getFilesDir(), "usage.txt").length());
    }
}
