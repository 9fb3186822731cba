package org.apache.cordova;

/**
 * Test access to the web view that CordovaActivity keeps in a protected field.
 */
public class CordovaAccess {

    public static CordovaWebView appView(CordovaActivity activity) {
        return activity.appView;
    }
}
