/*
 * Holds one saved account's connection settings and password, and converts them to and from a JSON
 * object keyed by the Constants preference names. Both JSON constructors go through setProperties,
 * which reads only the keys that are present. toJson writes the fields back under the same keys,
 * so a saved object can be read back in. The fields also feed three derived results: an open URL,
 * the raw credential bytes from getBasicToken, and an identity test for spotting the same account
 * saved twice.
 */
package com.evlenex.internal.ent2.cloud.management.bo;

import android.net.Uri;
import android.util.Log;

import com.evlenex.internal.ent2.cloud.management.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Credential bean class
 */
public class Credential {
    private String id;
    private String displayName;
    private String url;
    /**
     * Set to the same slash-terminated value as url when loaded from JSON, but toJson never writes
     * it, so it is set only through setProperties, the copy constructor or setRawUrl.
     */
    private String rawUrl;
    private String instance;
    private String tenant;
    private String user;
    private boolean rememberPassword;
    private boolean externalCompute;
    private boolean userTrustedSite;
    /**
     * A null value marks a credential saved without a version, and isUserTrustedSite then reports
     * the site as trusted.
     */
    private String credentialVersion;
    private byte[] password;
    private String TAG = "Credential";

    public Credential() {
    }

    /**
     * Copies each field through its getter, so the password is the same array reference and both
     * objects share one byte array. userTrustedSite is read through isUserTrustedSite, so a source
     * with a null version copies in as true even when its stored flag was false.
     */
    public Credential(Credential credential) {
        this.id = credential.getId();
        this.displayName = credential.getDisplayName();
        this.url = credential.getUrl();
        this.rawUrl = credential.getRawUrl();
        this.instance = credential.getInstance();
        this.tenant = credential.getTenant();
        this.user = credential.getUser();
        this.password = credential.getPassword();
        this.rememberPassword = credential.isRememberPassword();
        this.externalCompute = credential.isExternalCompute();
        this.userTrustedSite = credential.isUserTrustedSite();
        this.credentialVersion = credential.getCredentialVersion();
    }

    /**
     * Only the object at index 0 is read; an empty array makes getJSONObject throw, which
     * setProperties logs, and every field keeps its default.
     */
    public Credential(JSONArray jsonArray) {
        setProperties(jsonArray);
    }

    /**
     * Wraps the object in a one-element array so it can share setProperties; a null object leaves
     * every field at its default.
     */
    public Credential(JSONObject credentialJson) {
        if (credentialJson != null) {
            try {
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(0, credentialJson);
                setProperties(jsonArray);
            } catch (Exception ex) {
                Log.e(TAG, "Failed to get credentials from json "+ex.getMessage());
            }
        }
    }

    /**
     * Keys are optional and read in a fixed order. A wrong-typed value, such as a non-boolean
     * under the remember-password key, throws JSONException and ends the reading there: fields
     * read before it keep their values and the rest stay at their defaults.
     */
    private void setProperties(JSONArray jsonArray){
        try{
            JSONObject credentialJson = jsonArray.getJSONObject(0);
            if (credentialJson != null) {
                if (credentialJson.has(Constants.PREFERENCE_ACCOUNT_ID)) {
                    setId(credentialJson.getString(Constants.PREFERENCE_ACCOUNT_ID));
                }
                if (credentialJson.has(Constants.PREFERENCE_ACCOUNT_DISPLAYNAME)) {
                    setDisplayName(credentialJson.getString(Constants.PREFERENCE_ACCOUNT_DISPLAYNAME));
                }
                if (credentialJson.has(Constants.PREFERENCE_ACCOUNT_URL)) {
                    String url = credentialJson.getString(Constants.PREFERENCE_ACCOUNT_URL);
                    // Adds a trailing slash when one is missing: "host/app" becomes "host/app/",
                    // while "host/app/" is kept as it is.
                    if (url != null && !url.endsWith("/"))
                        url = url + "/";
                    setUrl(url);
                    setRawUrl(url);
                }
                if (credentialJson.has(Constants.PREFERENCE_ACCOUNT_INSTANCE)) {
                    setInstance(credentialJson.getString(Constants.PREFERENCE_ACCOUNT_INSTANCE));
                }
                if (credentialJson.has(Constants.PREFERENCE_ACCOUNT_TENANT)) {
                    setTenant(credentialJson.getString(Constants.PREFERENCE_ACCOUNT_TENANT));
                }
                if (credentialJson.has(Constants.PREFERENCE_ACCOUNT_USER)) {
                    setUser(credentialJson.getString(Constants.PREFERENCE_ACCOUNT_USER));
                }
                if (credentialJson.has(Constants.PREFERENCE_ACCOUNT_PASSWORD)) {
                    String password = credentialJson.getString(Constants.PREFERENCE_ACCOUNT_PASSWORD);
                    if (password != null) {
                        // Stored as UTF-8 bytes; an empty string gives an empty, non-null array.
                        setPassword(password.getBytes(Charset.forName("UTF-8")));
                    }
                }
                if (credentialJson.has(Constants.PREFERENCE_ACCOUNT_REMEMBER_PASSWORD)) {
                    setRememberPassword(credentialJson.getBoolean(Constants.PREFERENCE_ACCOUNT_REMEMBER_PASSWORD));
                }
                if (credentialJson.has(Constants.PREFERENCE_EXTERNAL_COMPUTE)) {
                    setExternalCompute(credentialJson.getBoolean(Constants.PREFERENCE_EXTERNAL_COMPUTE));
                }
                if (credentialJson.has(Constants.PREFERENCE_TRUSTED_SITE)) {
                    setUserTrustedSite(credentialJson.getBoolean(Constants.PREFERENCE_TRUSTED_SITE));
                }
                if (credentialJson.has(Constants.PREFERENCE_CREDENTIAL_VERSION)) {
                    setCredentialVersion(credentialJson.getString(Constants.PREFERENCE_CREDENTIAL_VERSION));
                }
            }
        } catch (JSONException jex) {
            Log.e(TAG, "Failed to get credentials from json "+jex.getMessage());
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public byte[] getPassword() {
        return password;
    }

    /**
     * A null argument is ignored and the previous password stays, so the password can be replaced
     * but never cleared to null.
     */
    public void setPassword(byte[] password) {
        if(password != null){
            this.password = password;
        }
    }

    public String getRawUrl() {
        return rawUrl;
    }

    public void setRawUrl(String rawUrl) {
        this.rawUrl = rawUrl;
    }

    public boolean isRememberPassword() {
        return rememberPassword;
    }

    public void setRememberPassword(boolean rememberPassword) {
        this.rememberPassword = rememberPassword;
    }

    public boolean isExternalCompute() {
        return externalCompute;
    }

    public void setExternalCompute(boolean externalCompute) {
        this.externalCompute = externalCompute;
    }

    /**
     * treats credentials without a version (previous versions) as trusted
     */
    public boolean isUserTrustedSite() {
        // Flag false and version null gives true; flag false and version "2" gives false; flag
        // true gives true whatever the version.
        boolean result = userTrustedSite;

        String version = getCredentialVersion();
        //set flag to true for previous versions
        if (result == false && version == null) {
            result = true;
        }
        return result;
    }

    public void setUserTrustedSite(boolean userTrustedSite) {
        this.userTrustedSite = userTrustedSite;
    }

    public String getCredentialVersion() {
        return credentialVersion;
    }

    public void setCredentialVersion(String credentialVersion) {
        this.credentialVersion = credentialVersion;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public String getOpenUrl(String page) {
        String pageName = page;
        if (pageName == null) {
            pageName = "home";
        }
        StringBuffer sb = new StringBuffer();
        sb.append("omc");
        sb.append("://");
        sb.append("open");
        sb.append("?url=");
        sb.append(Uri.encode(nullToEmptyStr(getUrl())));
        sb.append("&");
        sb.append("page=");
        sb.append(pageName);
        sb.append("&");
        sb.append("tenant=");
        sb.append(Uri.encode(nullToEmptyStr(getTenant())));
        sb.append("&");
        sb.append("user=");
        sb.append(Uri.encode(nullToEmptyStr(getUser())));

        return sb.toString();
    }

    /**
     * Returns raw bytes, not Base64. With externalCompute set the form is user:password, otherwise
     * tenant.user:password, with the password bytes copied as stored. Example: tenant "t", user
     * "u" and password "p" give "t.u:p", or "u:p" when external. If a required part is null, the
     * result is an empty array rather than null.
     */
    public byte[] getBasicToken() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // if external compute
            if (isExternalCompute()) {
                if (getUser() != null && getPassword() != null) {
                    // Format is classic user:password
                    outputStream.write(getUser().getBytes(Charset.forName("UTF-8")));
                    outputStream.write(":".getBytes(Charset.forName("UTF-8")));
                    outputStream.write(getPassword());
                }
            } else {
                // if opc compute
                if (getTenant() != null && (getUser() != null && getPassword() != null)) {
                    // Format is tenant.classic user:password
                    outputStream.write(getTenant().getBytes(Charset.forName("UTF-8")));
                    outputStream.write(".".getBytes(Charset.forName("UTF-8")));
                    outputStream.write(getUser().getBytes(Charset.forName("UTF-8")));
                    outputStream.write(":".getBytes(Charset.forName("UTF-8")));
                    outputStream.write(getPassword());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return outputStream.toByteArray();
    }

    /**
     * Matches on id first and falls back to displayName, so credentials with different ids but the
     * same display name count as duplicates. A null argument, or one whose id and display name are
     * both null, gives false.
     */
    public boolean isDuplicate(Credential credential) {
        boolean result = false;
        if (credential != null) {
            String id = credential.getId();
            String displayName = credential.getDisplayName();
            if (id != null && id.equals(getId())) {
                result = true;
            } else if (displayName != null && displayName.equals(getDisplayName())) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * The trusted-site key gets the derived isUserTrustedSite value, not the raw flag. A missing
     * password is written as "", which setProperties reads back as an empty array, so after a
     * round trip the password is empty rather than null.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put(Constants.PREFERENCE_ACCOUNT_ID, getId());
            result.put(Constants.PREFERENCE_ACCOUNT_DISPLAYNAME, getDisplayName());
            result.put(Constants.PREFERENCE_ACCOUNT_URL, getUrl());
            result.put(Constants.PREFERENCE_ACCOUNT_INSTANCE, getInstance());
            result.put(Constants.PREFERENCE_ACCOUNT_TENANT, getTenant());
            result.put(Constants.PREFERENCE_ACCOUNT_USER, getUser());
            result.put(Constants.PREFERENCE_ACCOUNT_REMEMBER_PASSWORD, isRememberPassword());
            result.put(Constants.PREFERENCE_EXTERNAL_COMPUTE, isExternalCompute());
            result.put(Constants.PREFERENCE_TRUSTED_SITE, isUserTrustedSite());
            result.put(Constants.PREFERENCE_CREDENTIAL_VERSION, getCredentialVersion());
            byte[] passwd = getPassword();
            if (passwd != null) {
                String password = new String(passwd);
                result.put(Constants.PREFERENCE_ACCOUNT_PASSWORD, password);
            } else {
                result.put(Constants.PREFERENCE_ACCOUNT_PASSWORD, "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Lets getOpenUrl encode null fields as empty query values.
     */
    public String nullToEmptyStr(String value) {
        String result = value;
        if (result == null) {
            result = "";
        }
        return result;
    }
}
