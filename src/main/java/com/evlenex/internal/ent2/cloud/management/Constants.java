/*
 * Holds the shared string keys and integer codes that the native activities and the web page must
 * agree on. These cover JavaScript function and event names, push-notification payload keys,
 * shared-preference keys and stored account property names. They also cover service endpoints
 * built from one prefix, JSON property names, and activity and permission request codes. Shown
 * uses include the keyboard event names fired by KeyboardListener, the licence flag read and
 * written by EulaActivity, and the write-settings key shared by MainActivity and
 * WriteSettingsActivity.
 */
package com.evlenex.internal.ent2.cloud.management;

/**
 * Static helper class for all the constants
 * 
 */
public class Constants
{
    // Constants to list names of javascript document functions
    public static String DOCUMENT_OPEN_APP_FUNCTION = "openApp";
    public static String DOCUMENT_PUSH_NOTIFICATION_FUNCTION = "pushNotification";
    public static String DOCUMENT_KEYBOARD_WILL_SHOW_EVENT = "keyboardWillShow";
    public static String DOCUMENT_KEYBOARD_WILL_HIDE_EVENT = "keyboardWillHide";
    
    // Background invoking notification param name from fcm
    public static String NOTIFICATION_BACKGROUND = "startup";
    
    // Notification json param names
    public static String NOTIFICATION_MESSAGE = "message";
    /**
     * Keys read from a push notification's JSON payload.
     */
    public static String NOTIFICATION_ID = "notificationId";
    public static String NOTIFICATION_ALERT_ID = "alertId";
    public static String NOTIFICATION_SOURCE_ENTITY_ID = "sourceEntityId";
    public static String NOTIFICATION_LATEST_SEVERITY = "latestSeverity";
    public static String NOTIFICATION_TYPE = "type";
    public static String NOTIFICATION_UPDATE_TYPE = "updateType";
    public static String NOTIFICATION_TITLE = "title";
    public static String NOTIFICATION_BODY = "body";
    public static String NOTIFICATION_ROUTE = "route";
    public static String NOTIFICATION_SOUND = "notificationSound";
    public static String NOTIFICATION_MCS = "mcs";
    
    // Notification types
    public static String NOTIFICATION_TYPE_ALERT = "alert";
    
    // Notification paramaters
    public static String NOTIFICATION_ALERT = "alert";
    
    // Preference names
    public static String PREFERENCE_ACCOUNTS = "accounts";
    public static String PREFERENCE_ACTIVE_ACCOUNT = "activeAccount";
    public static String PREFERENCE_TRUSTED_SITE = "userTrustedSite";
    public static String PREFERENCE_TRAFFIC_RECEIVED_BYTES = "trafficReceivedBytes";
    public static String PREFERENCE_TRAFFIC_TRANSMITTED_BYTES = "trafficTransmittedBytes";
    public static String PREFERENCE_TRAFFIC_SINCE_DATE = "trafficSinceDate";
    public static String PREFERENCE_USAGE_TRACKING_ACCEPTED = "usageTrackingAccepted";
    public static String PREFERENCE_USAGE_TRACKING_LOW_BANDWIDTH = "usageTrackingLowBandwidth";
    public static String PREFERENCE_USAGE_TRACKING_ALLOW = "usageTrackingAllowed";
    public static String PREFERENCE_CREDENTIAL_VERSION = "credentialVersion";
    public static String PREFERENCE_CONNECTIVITY_TYPE = "connectionType";
    public static String PREFERENCE_EXTERNAL_COMPUTE = "externalCompute";
    /**
     * Set to true only by EulaActivity's agree button; EulaActivity reads it on creation to choose
     * between the acceptance layout and the view-only layout.
     */
    public static String PREFERENCE_EULA_ACCEPTED = "endUserLicenseAgreementAccepted";
    public static String REGISTERED_FOR_NOTIFICATIONS = "registeredForPushNotifications";
    public static String SESSION_OPEN_ACCOUNT = "sessionOpenAccount";
    public static String PREFERENCE_SESSION_AUTOMATIC_LOGIN = "sessionAutomaticLogin";
    /**
     * MainActivity checks only whether this key exists, not its value. Because
     * WriteSettingsActivity stores either true or false, any recorded answer stops the prompt from
     * being launched again.
     */
    public static String PREFERENCE_WRITE_SETTINGS = "writeSettings";

    // Preference account property names
    public static String PREFERENCE_ACCOUNT_DISPLAYNAME = "displayName";
    /**
     * Property names inside each stored account entry, as distinct from the top-level preference
     * keys above.
     */
    public static String PREFERENCE_ACCOUNT_URL = "url";
    public static String PREFERENCE_ACCOUNT_TENANT = "tenant";
    public static String PREFERENCE_ACCOUNT_INSTANCE = "instance";
    public static String PREFERENCE_ACCOUNT_USER = "user";
    public static String PREFERENCE_ACCOUNT_ID = "id";
    public static String PREFERENCE_ACCOUNT_PASSWORD = "password";
    public static String PREFERENCE_ACCOUNT_REMEMBER_PASSWORD = "rememberPassword";

    // Service layer constants
    public static String SERVICE_API_PREFIX = "http://omc/serviceapi/";
    /**
     * Built during static initialization by concatenating SERVICE_API_PREFIX, so the prefix must
     * stay declared above these fields.
     */
    public static String SERVICE_MOBILE_REGISTER = SERVICE_API_PREFIX +"mobile-register";
    public static String SERVICE_MOBILE_UNREGISTER = SERVICE_API_PREFIX +"mobile-unregister";
    public static String SERVICE_MOBILE_PING = SERVICE_API_PREFIX +"mobile-ping";
    public static String SERVICE_MOBILE_LOG = SERVICE_API_PREFIX +"mobile-log";
    public static String SERVICE_REGISTER_CONFIGURED = "configured";
    public static String SERVICE_REGISTER_REGISTERED = "registered";
    /**
     * A path on its own, not joined to SERVICE_API_PREFIX.
     */
    public static String SERVICE_MOBILE_COMPUTE_TYPE = "/static/agentlifecycle/softwaredispatcher/testSvc";
    public static String SERVICE_MOBILE_PING_MINCLIENTVER = "minClientVer";
    public static String SERVICE_MOBILE_PING_TENANT = "publicTenantId";
    public static String SERVICE_MOBILE_PING_USERNAME = "userName";
    
    // Json property names
    public static String JSON_USAGE_TRACKING_PROMPTED = "prompted";
    public static String JSON_USAGE_TRACKING_ACCEPTED = "accepted";
    /**
     * The traffic counters are exposed in JSON as "up" for transmitted bytes and "down" for
     * received bytes.
     */
    public static String JSON_TRAFFIC_TRANSMITTED_BYTES = "up";
    public static String JSON_TRAFFIC_RECEIVED_BYTES = "down";
    public static String JSON_TRAFFIC_SINCE_DATE = "since";
    public static String JSON_USAGE_TRACKING_LOW_BANDWIDTH = "lowBandwidth";
    public static String JSON_USAGE_TRACKING_ALLOW = "allow";
    public static String JSON_PASSWORD = "password";
    public static String JSON_ROLE = "role";

    // Request codes
	public static final int FINGERPRINT_KEYGUARD_LOGIN_AUTHENTICATION = 500;
	/**
	 * Request codes must stay distinct from one another so that result callbacks can tell which
	 * request they answer.
	 */
	public static final int FINGERPRINT_KEYGUARD_ACCOUNT_AUTHENTICATION = 510;
	public static final int FINGERPRINT_KEYGUARD_UPDATE_ACCOUNT_AUTHENTICATION = 520;
	public static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 1000;
	
	public static final int SERVICE_MOBILE_COMPUTE_TYPE_INTERNAL = 1;
	public static final int SERVICE_MOBILE_COMPUTE_TYPE_EXTERNAL = 2;
	public static final int SERVICE_MOBILE_COMPUTE_TYPE_LEGACY = 3;
}
