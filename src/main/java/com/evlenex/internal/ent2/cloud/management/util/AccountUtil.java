/*
 * Keeps the saved account list and the current account records in shared preferences, and handles
 * the plugin calls that add or update an account after checking it with the server. Each saved
 * account is a Credential's JSON string in a string set under PREFERENCE_ACCOUNTS. Lookups parse
 * each entry and compare its PREFERENCE_ACCOUNT_ID field, and every change rewrites the whole set
 * through saveAccounts. A separate active account is held as one JSON string and is removed when
 * the last saved account goes.
 */
package com.evlenex.internal.ent2.cloud.management.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evlenex.internal.ent2.cloud.management.Constants;
import com.evlenex.internal.ent2.cloud.management.bo.Credential;
import com.evlenex.internal.ent2.cloud.management.fingerprint.FingerprintUtil;
import com.evlenex.internal.ent2.cloud.management.network.LoginUtil;
import com.evlenex.internal.ent2.cloud.management.network.SessionCredentials;
import com.evlenex.internal.ent2.cloud.management.preferences.SharedPreferencesHandler;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountUtil {
	private static String TAG = "AccountUtil";

    /**
     * Copying into a new list lets callers such as removeAccount change it without touching the
     * set returned by SharedPreferences, which must not be modified. The order is the set's
     * iteration order, not the order in which accounts were added.
     */
    public static ArrayList<String> getAccounts(Context context) {
        ArrayList<String> results = new ArrayList<String>();

        Set<String> accountsSet = SharedPreferencesHandler.getInstance(context.getApplicationContext()).getPrefs().getStringSet(Constants.PREFERENCE_ACCOUNTS, null);
        if (accountsSet != null) {
            results.addAll(accountsSet);
        }

        return results;
    }

    /**
     * Entries that fail to parse are logged and skipped, so the result can be shorter than the
     * stored set.
     */
    public static ArrayList<JSONObject> getAccountsObj(Context context) {
        ArrayList<JSONObject> accounts = new ArrayList<JSONObject>();

        Set<String> accountsSet = SharedPreferencesHandler.getInstance(context.getApplicationContext()).getPrefs().getStringSet(Constants.PREFERENCE_ACCOUNTS, null);

        if (accountsSet != null) {
            for (String str : accountsSet) {
                if (str != null) {
                    try {
                        JSONObject obj = new JSONObject(str);
                        accounts.add(obj);
                    } catch (JSONException ex) {
                        Log.e(TAG, ex.getMessage());
                    }
                }
            }
        }

        return accounts;
    }

    /**
     * Returns the JSON of the first stored account whose id equals args[0], or an empty string
     * when none matches. A JSONException from the argument or from any entry, such as one without
     * the id field, also ends the search with an empty string.
     */
    public static String getAccount(Context context, JSONArray args) {
        String result = "";
        String lastLoginName = null;

        try {
            lastLoginName = args.getString(0);

            if (lastLoginName != null) {
                ArrayList<String> accounts = getAccounts(context);
                for (String accountStr : accounts) {
                    if (accountStr != null) {
                        JSONObject account = new JSONObject(accountStr);
                        String loginName = account.getString(Constants.PREFERENCE_ACCOUNT_ID);
                        if (lastLoginName.equals(loginName)) {
                            result = account.toString();
                            break;
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, ex.getMessage());
        }

        return result;
    }

    /**
     * Checks the Credential built from args with LoginUtil.connectToServer, whose int result
     * becomes the OK payload. On 200 or 500 with remember-password and fingerprint both on, the
     * credential becomes the session credential, the fingerprint prompt is shown, and nothing is
     * sent on the callback here. Otherwise on those codes a copy with remember-password off is
     * stored and the result sent. Any other code is sent as OK; null args send ERROR with 401.
     */
    public static void addAccount(FingerprintUtil fingerprintUtil, Activity activity, JSONArray args, CallbackContext callbackContext) {
        if (args != null) {
            Credential credential = new Credential(args);
            credential.setCredentialVersion(ApplicationUtil.getReleaseVersion(activity));
            int login = LoginUtil.connectToServer(activity, credential);
            // Status is OK even for failed logins; the caller tells them apart by the code in the
            // payload.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, login);

            if (login == HttpURLConnection.HTTP_OK || login == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                if (credential.isRememberPassword() && fingerprintUtil.isFingerprintEnabled()) {
                    SessionCredentials.getInstance().set(activity.getApplicationContext(), credential);

                    pluginResult.setKeepCallback(true);
                    fingerprintUtil.showFingerPrintAuth(Constants.FINGERPRINT_KEYGUARD_ACCOUNT_AUTHENTICATION);
                } else {
                    // don't store credential with password
                    Credential newCredential = new Credential(credential);
                    newCredential.setRememberPassword(false);

                    // The Context overload below skips storing when a duplicate exists; the caller
                    // still gets OK with the login code.
                    addAccount(activity.getApplicationContext(), newCredential);
                    callbackContext.sendPluginResult(pluginResult);
                }
            } else {
                callbackContext.sendPluginResult(pluginResult);
            }
        } else {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, HttpURLConnection.HTTP_UNAUTHORIZED);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Follows the same flow as addAccount, with fingerprint code 520. The other branch replaces
     * the stored entry with a copy that has remember-password turned off, and adds nothing if the
     * id is not stored. Null args give ERROR with -1.
     */
    public static void updateAccount(FingerprintUtil fingerprintUtil, Activity activity, JSONArray args, CallbackContext callbackContext) {
        if (args != null) {
            Credential credential = new Credential(args);
            credential.setCredentialVersion(ApplicationUtil.getReleaseVersion(activity));
            int login = LoginUtil.connectToServer(activity, credential);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, login);

            if (login == HttpURLConnection.HTTP_OK || login == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                if (credential.isRememberPassword() && fingerprintUtil.isFingerprintEnabled()) {
                    SessionCredentials.getInstance().set(activity.getApplicationContext(), credential);

                    pluginResult.setKeepCallback(true);
                    fingerprintUtil.showFingerPrintAuth(Constants.FINGERPRINT_KEYGUARD_UPDATE_ACCOUNT_AUTHENTICATION);
                } else {
                    // as in addAccount, the password is remembered only with fingerprint
                    Credential newCredential = new Credential(credential);
                    newCredential.setRememberPassword(false);

                    // The boolean from replaceAccount is ignored, so the caller gets OK with the
                    // login code either way.
                    replaceAccount(activity.getApplicationContext(), newCredential);
                    callbackContext.sendPluginResult(pluginResult);
                }
            } else {
                callbackContext.sendPluginResult(pluginResult);
            }
        } else {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, -1);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Returns false and saves nothing when the name is null, no entry matches or parsing throws.
     * The active account is cleared only when the list becomes empty, so removing one of several
     * accounts leaves it as it was.
     */
    public static boolean removeAccount(Context context, JSONArray args) {
        boolean success = true;
        ArrayList<String> accounts;

        try {
            String lastLoginName = args.getString(0);

            if (lastLoginName == null) {
                return false;
            }

            accounts = getAccounts(context);

            // get existing account from accounts list
            String account = null;
            for (String accountStr : accounts) {
                if (accountStr != null) {
                    JSONObject accountObj = new JSONObject(accountStr);
                    String loginName = accountObj.getString(Constants.PREFERENCE_ACCOUNT_ID);

                    if (lastLoginName.equals(loginName)) {
                        account = accountStr;
                        break;
                    }
                }
            }

            // Return if account was not found
            if (account == null) {
                return false;
            }

            // remove existing account
            accounts.remove(account);

            saveAccounts(context, accounts);
        } catch (JSONException ex) {
            Log.e(TAG, ex.getMessage());

            success = false;
            return success;
        }

        if (accounts.size() < 1) {
            removeActiveAccount(context);
        }

        return success;
    }

    /**
     * Returns false and saves nothing when no entry matches or any step throws, such as on an
     * entry without the id field.
     */
    public static boolean replaceAccount(Context context, Credential credential) {
        boolean success = false;
        ArrayList<String> accounts = getAccounts(context);

        try {
            // get existing account from accounts list
            int accountIndex = -1;
            int index = -1;
            for (String accountStr : accounts) {
                // index advances before the null check so it always equals the element's position.
                // Example: with [a, null, c] and a match on c, index is 2 and set(2, ...) replaces
                // c.
                index++;

                if (accountStr == null) {
                    continue;
                }

                JSONObject accountObj = new JSONObject(accountStr);
                String loginName = accountObj.getString(Constants.PREFERENCE_ACCOUNT_ID);
                if (credential.getId().equals(loginName)) {
                    accountIndex = index;
                    break;
                }
            }

            // found account, replace it
            if (accountIndex > -1) {
                accounts.set(accountIndex, credential.toJson().toString());
                saveAccounts(context, accounts);

                success = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to replace account. " + e.getMessage());
        }

        return success;
    }

    /**
     * If converting an entry throws, the scan stops and the account is still added unless a
     * duplicate was already found. A null credential does nothing.
     */
    public static void addAccount(Context context, Credential credential) {
        if (credential != null) {
            ArrayList<String> accounts = getAccounts(context);

            // Don't store duplicate accounts
            boolean isDuplicate = false;
            try {
                for (String accountStr : accounts) {
                    if (accountStr != null) {
                        JSONObject accountFromStore = new JSONObject(accountStr);

                        Credential oldCredential = new Credential(accountFromStore);
                        if (credential.isDuplicate(oldCredential)) {
                            isDuplicate = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to convert account to credential. " + e.getMessage());
            }

            // only store accounts if they aren't a duplicate
            if (!isDuplicate) {
                accounts.add(credential.toJson().toString());
                saveAccounts(context, accounts);
            }
        }
    }

    /**
     * The HashSet collapses identical strings, so an entry listed twice is stored once.
     * Synchronized on the class so two saves do not interleave, and commit writes on the calling
     * thread.
     */
    private static synchronized void saveAccounts(Context context, ArrayList<String> accounts) {
        HashSet<String> accountsSet = new HashSet<String>(accounts);

        SharedPreferences prefs = SharedPreferencesHandler.getInstance(context.getApplicationContext()).getPrefs();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(Constants.PREFERENCE_ACCOUNTS, accountsSet);
        editor.commit();
    }

    /**
     * Returns null when no active account is stored or the stored string fails to parse.
     */
    public static JSONObject getActiveAccount(Context context) {
        JSONObject object = null;

        SharedPreferences prefs = SharedPreferencesHandler.getInstance(context.getApplicationContext()).getPrefs();
        String objectString = prefs.getString(Constants.PREFERENCE_ACTIVE_ACCOUNT, null);
        if (objectString != null) {
            try {
                object = new JSONObject(objectString);
            } catch (JSONException ex) {
                Log.e(TAG, ex.getMessage());
            }
        }

        return object;
    }

    public static void saveActiveAccount(Context context, Credential credential) {
        SharedPreferences prefs = SharedPreferencesHandler.getInstance(context.getApplicationContext()).getPrefs();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Constants.PREFERENCE_ACTIVE_ACCOUNT, credential.toJson().toString());
        editor.commit();
    }

    public static void removeActiveAccount(Context context) {
        SharedPreferences prefs = SharedPreferencesHandler.getInstance(context.getApplicationContext()).getPrefs();

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(Constants.PREFERENCE_ACTIVE_ACCOUNT);
        editor.commit();
    }

    /**
     * A null account is ignored, leaving any existing open account in place.
     */
    public static void setOpenAccount(JSONObject account, SharedPreferencesHandler prefs) {
        if (account != null) {
            prefs.setObject(account, Constants.SESSION_OPEN_ACCOUNT);
        }
    }

    public static JSONObject getOpenAccount(Context context) {
        return SharedPreferencesHandler.getInstance(context.getApplicationContext()).getObject(Constants.SESSION_OPEN_ACCOUNT);
    }

    public static void disableOpenAccount(SharedPreferencesHandler prefs) {
        prefs.remove(Constants.SESSION_OPEN_ACCOUNT);
    }
}
