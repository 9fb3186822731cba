/*
 * Decides whether the installed app version meets a service version and, when it does not, shows a
 * dialog whose button opens the store page. isClientCompatible compares the dot-separated parts as
 * numbers. showIncompatibleAlert posts its dialog to the UI thread, so it can be called from any
 * thread.
 */
package com.evlenex.internal.ent2.cloud.management.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evlenex.internal.ent2.cloud.management.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VersionUtil {

    public static final void showIncompatibleAlert(final Activity context) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.UNSUPPORTED_APP_VERSION))
                        .setMessage(context.getString(R.string.PLEASE_UPGRADE_APP))
                        .setPositiveButton(context.getString(R.string.UPGRADE), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PlayStoreUtil.showAppDetails(context);
                            }
                        }).show();
            }
        });
    }

    // Non-numeric version parts are treated as 0
    public static final boolean isClientCompatible(String serviceVersion, Activity context) {
        // serviceVersion must be non-null. The shorter list is padded with "0" so both lists have
        // the same length; for example, service "1.2" against release "1.10.3" becomes 1.2.0
        // against 1.10.3. An empty release version becomes a single part that counts as 0.
        List<String> sVersion = new ArrayList<>(Arrays.asList(serviceVersion.split("\\.")));
        List<String> rVersion = new ArrayList<>(Arrays.asList(ApplicationUtil.getReleaseVersion(context).split("\\.")));

        int difference = Math.abs(sVersion.size() - rVersion.size());

        if(sVersion.size() > rVersion.size()) {
            for(int i = 0; i < difference; i++) {
                rVersion.add("0");
            }
        }
        else if(sVersion.size() < rVersion.size()) {
            for(int i = 0; i < difference; i++) {
                sVersion.add("0");
            }
        }

        for(int i = 0; i < rVersion.size(); i++) {

            int sValue = 0;
            int rValue = 0;

            try {
                sValue = Integer.parseInt(sVersion.get(i));
            }
            catch(NumberFormatException e) {

            }

            try {
                rValue = Integer.parseInt(rVersion.get(i));
            }
            catch(NumberFormatException e) {

            }

            // The first part that differs decides the result. In the example, 1 equals 1, then 10
            // is greater than 2, so the method returns true. When every part is equal the loop
            // ends and returns true, so an equal version counts as compatible.
            if(rValue < sValue) {
                return false;
            }
            else if(rValue > sValue) {
                return true;
            }
        }

        return true;
    }
}
