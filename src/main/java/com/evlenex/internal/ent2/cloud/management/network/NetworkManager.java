package com.evlenex.internal.ent2.cloud.management.network;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.evlenex.internal.ent2.cloud.management.util.ApplicationUtil;

import java.util.Locale;

import org.apache.cordova.CordovaWebView;

/**
 * Tracks the network connection type and fires "online" / "offline" document
 * events when it changes.
 */
public class NetworkManager {

    // Last connection type reported, used to suppress duplicate events
    private String lastConnectionType = null;

    public static final String WIFI = "wifi";

    public static final String CELLULAR = "cellular";

    public static final String MOBILE = "mobile";

    public static final String EDGE = "edge";

    public static final String CDMA = "cdma";

    public static final String GPRS = "gprs";

    public static final String HSPA = "hspa";

    public static final String HSUPA = "hsupa";

    public static final String HSDPA = "hsdpa";

    public static final String FOUR_G = "4g";

    public static final String THREE_G = "3g";

    public static final String TWO_G = "2g";

    public static final String GSM = "gsm";

    public static final String UMTS = "umts";

    public static final String HSPA_PLUS = "hspa+";

    public static final String LTE = "lte";

    public static final String EHRPD = "ehrpd";

    public static final String UMB = "umb";

    public static final String ONEXRTT = "1xrtt";

    private ConnectivityManager connectivityManager;

    private BroadcastReceiver receiver;

    // Connection type Unknown
    public static final String TYPE_UNKNOWN = "unknown";

    // Connection type Ethernet
    public static final String TYPE_ETHERNET = "ethernet";

    private static final String TAG = "NetworkManager";

    // Connection type OFF.
    public static final String TYPE_NONE = "none";

    // Connection type WiFi
    public static final String TYPE_WIFI = "wifi";

    // Connection type 2G
    public static final String TYPE_2G = "2g";

    // Connection type 3G
    public static final String TYPE_3G = "3g";

    // Connection type 4G
    public static final String TYPE_4G = "4g";

    // Connection type ethernet
    public static final String TYPE_ETHERNET_SHORT = "eth";

    /**
     * Constructor.
     * @param activity Reference to the Activity object, in order to read the
     *            system Connectivity Service.
     * @param webview Reference to the webview object, used to register the
     *            connectivity receiver.
     */
    public NetworkManager(final Activity activity, final CordovaWebView webview) {
        if (activity != null) {

            connectivityManager =
                    (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            final IntentFilter intentFilter = new IntentFilter();

            // All changes of state, as specified in Android documentation.
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            this.receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    final NetworkInfo networkInfo =
                            connectivityManager.getActiveNetworkInfo();
                    handleConnectionChange(networkInfo);
                }
            };
            webview.getContext().registerReceiver(this.receiver, intentFilter);
        }
    }

    /**
     * Unregisters the connectivity receiver from the web view's context.
     * @param webview the web view passed to the constructor
     */
    public void destroy(final CordovaWebView webview) {
        if (this.receiver != null) {
            webview.getContext().unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    /**
     * Returns the connection type.
     * 
     * @return the connection type
     */
    public String getConnectionType() {
        String connType = TYPE_NONE;
        if (connectivityManager != null) {
            final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            connType = getType(info);
        }
        Log.d(TAG, "network connection type: " + connType);
        return connType;
    }

    /**
     * Determines the network type, if the network is a high bandwidth.
     * 
     * @return high bandwidth true or false
     */
    public boolean isHighBandwidth() {
        String connType = getConnectionType();
        return !TYPE_NONE.equals(connType) && !TYPE_2G.equals(connType) && !TYPE_UNKNOWN.equals(connType);
    }

    private String getType(final NetworkInfo info) {
        String type = TYPE_NONE;
        if (info != null) {
            final String typeName = info.getTypeName().toLowerCase(Locale.US);
            Log.d(TAG, "network info type: " + typeName);

            if (typeName.equals(WIFI)) {
                type = WIFI;
            } else if (typeName.equals(TYPE_ETHERNET)
                    || typeName.startsWith(TYPE_ETHERNET_SHORT)) {
                type = TYPE_ETHERNET;
            } else if (typeName.equals(MOBILE) || typeName.equals(CELLULAR)) {
                type = TYPE_UNKNOWN;
                final String subType =
                        info.getSubtypeName().toLowerCase(Locale.US);

                if (subType.equals(GSM) || subType.equals(GPRS)
                        || subType.equals(EDGE) || subType.equals(TWO_G)) {
                    type = TYPE_2G;
                } else if (subType.startsWith(CDMA) || subType.equals(UMTS)
                        || subType.equals(ONEXRTT) || subType.equals(EHRPD)
                        || subType.equals(HSUPA) || subType.equals(HSDPA)
                        || subType.equals(HSPA) || subType.equals(THREE_G)) {
                    type = TYPE_3G;
                } else if (subType.equals(LTE) || subType.equals(UMB)
                        || subType.equals(HSPA_PLUS) || subType.equals(FOUR_G)) {
                    type = TYPE_4G;
                }
            } else {
                type = TYPE_UNKNOWN;
            }
        } else {
            type = TYPE_NONE;
        }
        return type;
    }

    private void handleConnectionChange(final NetworkInfo info) {
        String connectionType = TYPE_NONE;
        if (info != null) {
            final boolean connected = info.isConnected();
            if (connected) {
                connectionType = getType(info);
            } else {
                connectionType = TYPE_NONE;
            }
        }
        // Don't send the event if the network type hasn't changed
        if (!connectionType.equals(this.lastConnectionType)) {
            this.lastConnectionType = connectionType;
            boolean isNoNetwork = connectionType.equals(TYPE_NONE);

            if (isNoNetwork) {
                ApplicationUtil.fireDocumentEvent("offline", connectionType);
            } else {
                ApplicationUtil.fireDocumentEvent("online", connectionType);
            }
        }
    }
}
