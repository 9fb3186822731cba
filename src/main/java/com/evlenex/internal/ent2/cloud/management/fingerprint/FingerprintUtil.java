/*
 * Checks that fingerprint hardware, the fingerprint permission, an enrolled fingerprint and a
 * secure lock screen are all present, and launches the system screen that asks the user to confirm
 * their device credential. isFingerprintEnabled must run first, because that call is where the
 * KeyguardManager used by showFingerPrintAuth is fetched and stored.
 */
package com.evlenex.internal.ent2.cloud.management.fingerprint;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.oracle.cloud.management.OMCPlugin;

public class FingerprintUtil {
    private OMCPlugin omcPlugin;
    private static String TAG = FingerprintUtil.class.getSimpleName();

    public FingerprintUtil(OMCPlugin omcPlugin, Activity activity) {
        this.omcPlugin = omcPlugin;
        this.activity = activity;
    }

    private Activity activity;
    private KeyguardManager keyguardManager;

    public boolean isFingerprintEnabled() {
        boolean result = false;
        // Strictly greater than M, so on M itself and below the result stays false and
        // keyguardManager is never set.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            result = true;
            FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
            keyguardManager =
                    (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            // Each check runs even after an earlier one fails, so every unmet condition gets its
            // own debug log line.
            if (!fingerprintManager.isHardwareDetected()) {
                result = false;
                Log.d(TAG, "device does not support fingerprint authentication");
            }
            // Checks whether the user has granted your app the USE_FINGERPRINT permission.
            if (ActivityCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.USE_FINGERPRINT)
                    != PackageManager.PERMISSION_GRANTED) {
                result = false;
                Log.d(TAG, "fingerprint permission has not been granted");
            }

            // Checks that the user has registered at least one fingerprint.
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                result = false;
                Log.d(TAG, "the user has not registered a fingerprint");
            }

            // Checks that the lock screen is secured.
            if (!keyguardManager.isKeyguardSecure()) {
                result = false;
                Log.d(TAG, "the user has not secured the screen lock");
            }
        }
        return result;
    }

    public void showFingerPrintAuth(int requestCode) {
        // keyguardManager is null unless isFingerprintEnabled has already run on a device above M,
        // so this method needs that call first. The intent is null when no secure lock screen is
        // set, and then nothing is launched; otherwise the result comes back through the plugin
        // tagged with requestCode.
        Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
        if (authIntent != null) {
            omcPlugin.cordova.startActivityForResult(omcPlugin, authIntent, requestCode);
        }
    }
}
