/*
 * Builds and launches an Android share chooser from a share request passed in by a Cordova plugin
 * call. share turns the request into a base intent: text-only, or, when a base64 screenshot is
 * given, a multi-item send that carries a file written to app storage and exposed through a
 * FileProvider URI. filterShareApps asks the PackageManager which activities handle that base
 * intent and drops packages that match the exclusions list. It builds one explicit intent per
 * remaining activity by copying the base intent's extras, then orders them so email and messaging
 * apps sit near the top. For image shares, addSlackApp first builds text-only intents that are
 * spliced in just after the first entry.
 */
package com.evlenex.internal.ent2.cloud.management.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;

import com.evlenex.internal.ent2.cloud.management.bo.Credential;
import com.evlenex.internal.ent2.cloud.management.network.SessionCredentials;
import com.evlenex.internal.ent2.cloud.management.util.JSONUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareHandler {
    private static String TAG = "ShareHandler";

    /**
     * The screenshot always goes to the same path under the app's internal files directory, so
     * each image share overwrites the previous one.
     */
    private static final String SHARE_IMAGES_FILE_DIRECTORY = "share_images";
    private static final String SHARE_IMAGE_FILE_NAME = "share_image.png";

    private static final String MESSAGE_ATTR = "message";
    private static final String SUBJECT_ATTR = "subject";
    private static final String SCREENSHOT_ATTR = "screenshot";
    private static final String PAGE_ATTR = "page";
    private static final String DESKTOP_PAGE_ATTR = "desktopPage";
    private static final String MOBILE_PAGE_LABEL = "mobilePageLabel";
    private static final String DESKTOP_PAGE_LABEL = "desktopPageLabel";

    /**
     * Lowercase substrings matched against lowercased package names in allow. A package containing
     * any of them anywhere is left out of the chooser, so "print" also drops any package whose
     * name merely contains that text.
     */
    private static ArrayList<String> exclusions = new ArrayList<String>() {{
        add("facebook");
        add("twitter");
        add("youtube");
        add("com.android.bluetooth");
        add("com.microsoft.skydrive");
        add("com.google.android.apps.maps");
        add("android.scloud");
        add("android.app.simplesharing");
        add("fileshare");
        add("print");
        add("instagram");
        add("com.estrongs.android.pop");
        add("com.lenovo.anyshare.gps");
    }};

    /**
     * Reads the share request at sendArgs[0], builds a base intent and hands it to
     * filterShareApps, which launches the chooser. The callback gets success once this returns
     * normally, whether or not the request parsed or a chooser was shown; failures are only
     * logged.
     */
    public static void share(JSONArray sendArgs, Activity activity, CallbackContext callbackContext) {
        Credential credential = SessionCredentials.getInstance().get();
        JSONObject shareData = null;

        // get share data from plugin
        try {
            shareData = sendArgs.getJSONObject(0);
        } catch (JSONException ex) {
            Log.e(TAG, "Failed to retrieve share data. " + ex.getMessage());
        }

        if (shareData != null) {
            Intent intent = new Intent();

            // read share attributes
            String subject = JSONUtil.getString(shareData, SUBJECT_ATTR);
            String message = JSONUtil.getString(shareData, MESSAGE_ATTR);
            String page = JSONUtil.getString(shareData, PAGE_ATTR);
            String desktopPage = JSONUtil.getString(shareData, DESKTOP_PAGE_ATTR);
            String screenshot = JSONUtil.getString(shareData, SCREENSHOT_ATTR);
            String desktopPageLabel = JSONUtil.getString(shareData, DESKTOP_PAGE_LABEL);
            String mobilePageLabel = JSONUtil.getString(shareData, MOBILE_PAGE_LABEL);

            // if user has authenticated, compile message and share url
            String msg = message;
            // Example: message "See this", desktopPageLabel "Desktop version" and desktopPage P
            // give "See this\n\nDesktop version\nP". Without a session credential, or with an
            // empty desktopPage, the message is sent unchanged; page and mobilePageLabel are read
            // but not used here.
            if (credential != null && desktopPage != null && !"".equals(desktopPage)) {
                msg += "\n\n" + desktopPageLabel + "\n" + desktopPage;
            }

            // add message to intent
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // These extras on the base intent are what addTextIntent and addImageIntent copy into
            // every targeted intent.
            intent.putExtra(Intent.EXTRA_TEXT, msg);

            // if screenshot exists, attach it to intent
            if (!screenshot.equals("")) {
                try {
                    // write out image file in share_images directory, overwriting existing image on each share
                    File imageFileDir = new File(activity.getFilesDir(), SHARE_IMAGES_FILE_DIRECTORY);
                    if (!imageFileDir.exists()) {
                        imageFileDir.mkdirs();
                    }

                    File imageFile = new File(imageFileDir.getPath(), SHARE_IMAGE_FILE_NAME);

                    // decode screenshot png
                    byte[] imageBytes = Base64.decode(screenshot, Base64.DEFAULT);
                    // saveFile logs and swallows write errors, so execution continues to the URI
                    // step even if the image was not written.
                    saveFile(imageFile, imageBytes);

                    // pass image uri in intent
                    String authority = activity.getPackageName() + ".fileprovider";
                    // getUriForFile throws IllegalArgumentException when no provider with this
                    // authority covers the file's directory; the catch below then only logs it,
                    // and no chooser is launched.
                    Uri uri = FileProvider.getUriForFile(activity, authority, imageFile);

                    ArrayList<Uri> imageUris = new ArrayList<>();
                    imageUris.add(uri);
                    // ACTION_SEND_MULTIPLE expects EXTRA_STREAM as an ArrayList, hence the
                    // one-element list.
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("*/*");

                    // add filtered image able email/slack clients to share payload
                    List<Intent> slackIntents = addSlackApp(activity, intent);
                    filterShareApps(activity, intent, false, slackIntents);
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to add screenshot to share payload. " + ex.getMessage());
                }
            } else {
                // no screenshot, text only payload
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                filterShareApps(activity, intent, true);
            }
        }

        callbackContext.success();
    }

    public static void filterShareApps(Activity activity, Intent intent, boolean plainText) {
        filterShareApps(activity, intent, plainText, null);

    }

    /**
     * Builds one explicit intent per allowed activity that resolves the base intent. The first
     * list entry becomes the chooser's target and the rest go in EXTRA_INITIAL_INTENTS. If nothing
     * resolves or every match is excluded, nothing is launched.
     */
    public static void filterShareApps(Activity activity, Intent intent, boolean plainText, List<Intent> preintents) {
        List<Intent> targetedSharePayload = new ArrayList<>();

        // iterate through the list of share apps, filtering those that are not exclusions
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);

        if (!resInfos.isEmpty()) {
            for (ResolveInfo resInfo : resInfos) {
                String packageName = resInfo.activityInfo.packageName;

                // is this a app that can be shared? if so add comparable share payload to intent
                if (allow(packageName)) {
                    Intent targetedShare = new Intent();
                    targetedShare.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                    targetedShare.setPackage(packageName);

                    if (plainText) {
                        addTextIntent(targetedShare, intent);
                    } else {
                        addImageIntent(targetedShare, intent);
                    }

                    // email/messaging apps go at the top of the array
                    if (packageName.toLowerCase().contains("messaging") ||
                            packageName.toLowerCase().contains("mail") ||
                            packageName.toLowerCase().contains("com.google.android.gm") ||
                            packageName.toLowerCase().contains("slack")) {
                        // A match goes to the head only when the list is empty, otherwise to index
                        // 1. Example: allowed apps resolving as A (other), M1 (mail), B (other),
                        // M2 (mail) build [A], [A, M1], [A, M1, B], then [A, M2, M1, B].
                        targetedSharePayload.add(targetedSharePayload.isEmpty() ? 0 : 1, targetedShare);
                    } else {
                        // all other share apps go at the bottom of the array
                        targetedSharePayload.add(targetedShare);
                    }
                }
            }

            if (!targetedSharePayload.isEmpty()) {
                // if slack option exists, add it to the list
                if (preintents != null) {
                    // The non-empty check guarantees index 1 is valid. Continuing the example with
                    // preintents [S] gives [A, S, M2, M1, B].
                    targetedSharePayload.addAll(1, preintents);
                }


                // launch chooser
                Intent chooserIntent = Intent.createChooser(targetedSharePayload.remove(0), "");
                // remove(0) makes A the chooser's target and leaves S, M2, M1, B as the initial
                // intents listed ahead of the others; the chooser title is empty.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedSharePayload.toArray(new Parcelable[]{}));
                activity.startActivity(chooserIntent);
            }
        }
    }

    /**
     * Returns an explicit text-only intent for each activity that handles a plain-text ACTION_SEND
     * and whose package name contains "slack" in any case, filled from the given intent's subject
     * and text. Returns an empty list when none match.
     */
    public static List<Intent> addSlackApp(Activity activity, Intent intent) {
        Intent sendText = new Intent();
        sendText.setAction(Intent.ACTION_SEND);
        sendText.setType("text/plain");

        List<Intent> slackSendPayload = new ArrayList<>();

        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> resInfos = pm.queryIntentActivities(sendText, 0);

        if (!resInfos.isEmpty()) {
            for (ResolveInfo resInfo : resInfos) {
                String packageName = resInfo.activityInfo.packageName;

                if (packageName.toLowerCase().contains("slack")) {
                    Intent slackIntent = new Intent();
                    slackIntent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                    slackIntent.setPackage(packageName);

                    addTextIntent(slackIntent, intent);

                    slackSendPayload.add(slackIntent);
                }
            }
        }

        return slackSendPayload;
    }

    /**
     * Example: "com.example.Printer" lowercases to "com.example.printer", which contains "print",
     * so it returns false. A null package name returns true.
     */
    public static boolean allow(String packageName) {
        if (packageName != null) {
            for (String exclude : exclusions) {
                if (packageName.toLowerCase().contains(exclude)) {
                    return false;
                }
            }
        }

        return true;
    }

    public static void addImageIntent(Intent targetedShare, Intent intent) {
        targetedShare.setAction(Intent.ACTION_SEND_MULTIPLE);
        // EXTRA_STREAM is read as an ArrayList, matching how share stores it.
        targetedShare.putParcelableArrayListExtra(Intent.EXTRA_STREAM, intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        targetedShare.putExtra(Intent.EXTRA_SUBJECT, intent.getStringExtra(Intent.EXTRA_SUBJECT));
        targetedShare.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra(Intent.EXTRA_TEXT));
        targetedShare.setType("*/*");
    }

    public static void addTextIntent(Intent targetedShare, Intent intent) {
        targetedShare.setAction(Intent.ACTION_SEND);
        targetedShare.putExtra(Intent.EXTRA_SUBJECT, intent.getStringExtra(Intent.EXTRA_SUBJECT));
        targetedShare.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra(Intent.EXTRA_TEXT));
        targetedShare.setType("text/plain");
    }

    /**
     * Errors are logged, not thrown, so callers cannot tell whether the write succeeded.
     */
    private static void saveFile(File f, byte[] bytes){
        FileOutputStream writer = null;

        try{
            // write file
            writer = new FileOutputStream(f);
            writer.write(bytes);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            Log.e(TAG, "Failed to save screenshot. " + e.getMessage());
        } finally {
            // close file writer
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to close file handle. " + ex.getMessage());
                }
            }
        }
    }
}
