/*
 * Buffers usage and metric log entries in an app-private file and uploads them with a POST through
 * OMCConnectionProvider. Each entry is stored as a JSON object followed by a comma, and
 * getFileContent turns the buffered text into a JSON array by wrapping it in brackets. Every write
 * calls sync, which uploads the file once it passes 5000 bytes on a high-bandwidth connection
 * while a session credential exists. sync also empties the file once it passes 200000 bytes, and
 * send empties it after a successful upload. Usage entries flagged to send at once skip the file
 * and go out alone.
 */
package com.evlenex.internal.ent2.cloud.management.logging;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.evlenex.internal.ent2.cloud.management.Constants;
import com.evlenex.internal.ent2.cloud.management.bo.Credential;
import com.evlenex.internal.ent2.cloud.management.network.NetworkManager;
import com.evlenex.internal.ent2.cloud.management.network.OMCConnectionProvider;
import com.evlenex.internal.ent2.cloud.management.network.SessionCredentials;
import com.evlenex.internal.ent2.cloud.management.preferences.SharedPreferencesHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class UsageLogManager {
    private Context context;
    private static String TAG = UsageLogManager.class.getSimpleName();
    private static final String usageFileName = "usage.txt";
    /**
     * sync uploads a file larger than this, but only on a high-bandwidth connection; above
     * maxFileSizeInBytes the file is emptied whether or not the upload worked.
     */
    private static double syncFileSizeLimitInBytes = 5000;//5KB
    private static double maxFileSizeInBytes = 200000;//200KB
    private static final String usageLogEntryType = "usage";
    private static final String metricLogEntryType = "metric";
    private static final String baseName = "EMCloudMobile";
    private static final String logLevelWarning = "2";
    private static OMCConnectionProvider provider = new OMCConnectionProvider();

    private NetworkManager networkManager;

    private SharedPreferencesHandler sharedPreferencesHandler;
    /**
     * Resolves to the same file that openFileOutput writes, since both use usageFileName under
     * getFilesDir; sync uses it only to read the size, and does nothing if it stayed null.
     */
    private File usageFile;
    public final int TYPE_USAGE = 0;
    public final int TYPE_METRIC = 1;

    public UsageLogManager(Activity activity,
                           NetworkManager networkManager,
                           SharedPreferencesHandler sharedPreferencesHandler) {
        this.context = activity.getApplicationContext();
        this.networkManager = networkManager;
        this.sharedPreferencesHandler = sharedPreferencesHandler;

        File dir = context.getFilesDir();
        if (dir != null) {
            String path = dir.getPath() + File.separator + usageFileName;
            Log.d(TAG, "application usage file path: " + path);
            usageFile = new File(path);
        }
    }

    /**
     * Element 0 is the message and must already be JSON value text, because it is inserted
     * unquoted into the entry. The optional element 1 is the send-at-once flag, and only usage
     * entries honor it; any type other than TYPE_METRIC is handled as usage. A missing or
     * wrong-typed element is logged and the entry is dropped.
     */
    public void writeUsageEntry(Context context, JSONArray jsonArray, int type) {
        if (jsonArray != null) {
            try {
                String message = jsonArray.getString(0);
                if (message != null) {
                    boolean sendImmediate = false;
                    if (jsonArray.length() > 1) {
                        sendImmediate = jsonArray.getBoolean(1);
                    }
                    if (type == TYPE_METRIC) {
                        writeMetric(context, message);
                    } else {
                        writeUsage(context, message, sendImmediate);
                    }
                }
            } catch (JSONException jex) {
                Log.w(TAG, "failed to get log entry message from json");
            }
        }
    }

    private void writeUsage(Context context, String message, boolean sendImmediate) {
        // The entry is posted alone and is not written to the file, so it does not trigger sync.
        if (sendImmediate) {
            send(context, message, usageLogEntryType, false);
        } else {
            write(context, formatLogEntryMessage(usageLogEntryType, logLevelWarning, message));
        }
    }

    private void writeMetric(Context context, String message) {
        write(context, formatLogEntryMessage(metricLogEntryType, logLevelWarning, message));
    }

    /**
     * MODE_APPEND keeps earlier entries; sync runs after every non-empty write, including one
     * whose write failed.
     */
    private void write(Context context, String message) {
        if (context != null && message != null && !message.equals("")) {
            try {
                FileOutputStream outputStream = context.openFileOutput(usageFileName, Context.MODE_APPEND);
                outputStream.write(message.getBytes());
                outputStream.close();
            } catch (Exception e) {
                Log.e(TAG, "Failed to write log entry. " + e.getMessage());
                e.printStackTrace();
            }
            sync(context);
        }
    }

    /**
     * The upload is tried before the size cap, so a file above 200000 bytes is emptied afterwards
     * even when that upload failed or was skipped. Example: at 6000 bytes on a low-bandwidth
     * connection nothing is sent and the file is kept.
     */
    public synchronized void sync(Context context) {
        if (usageFile != null) {
            double fileSize = usageFile.length();
            Log.d(TAG, "usage log file size: " + fileSize + " > " + syncFileSizeLimitInBytes);
            boolean isFileSizeExceeded = fileSize > syncFileSizeLimitInBytes;
            isFileSizeExceeded = isFileSizeExceeded && networkManager.isHighBandwidth();

            if (SessionCredentials.getInstance().get() != null && isFileSizeExceeded) {
                Log.d(TAG, "sending request to sync usage logs");
                // A null message with isSyncing true makes send post the whole file and empty it
                // on HTTP 200.
                send(context, null, null, true);
            }

            if (fileSize > maxFileSizeInBytes) {
                truncateFileContent();
            }


        }
    }

    public String formatLogEntryMessage(String usageOrMetric, String logLevel, String message) {
        return formatLogEntryMessage(usageOrMetric, logLevel, message, false);
    }

    /**
     * Produces a {basename, filename, level, message} object with the message copied verbatim.
     * With addBraces false a trailing comma is added, which is the form kept in the file; send
     * passes true for an entry placed directly in a payload. Example: type "usage", level "2" and
     * message "x", quotes included, end in …"level":"2","message":"x"},
     */
    public String formatLogEntryMessage(String entryType, String logLevel, String message, boolean addBraces) {
        StringBuffer sb = new StringBuffer();

        sb.append("{");
        sb.append("\"basename\":\"");
        sb.append(baseName);
        sb.append("\",");
        sb.append("\"filename\":\"");
        sb.append(entryType);
        sb.append("\",");
        sb.append("\"level\":\"");
        sb.append(logLevel);
        sb.append("\",");
        sb.append("\"message\":");
        sb.append(message);
        sb.append("}");
        if (!addBraces) {
            sb.append(",");
        }
        return sb.toString();
    }

    public String getFileContent() {
        return getFileContent(null);
    }

    /**
     * Without an added entry, the last character, the trailing comma of the final buffered entry,
     * is removed; with one, that comma separates the file content from it. Example: a file holding
     * {A},{B}, gives [{A},{B}], or [{A},{B},{C}] when {C} is added. A read failure is logged and
     * the brackets still enclose whatever was read.
     */
    public String getFileContent(String addedEntry) {
        StringBuffer result = new StringBuffer();
        result.append("[");
        try {
            FileInputStream fis = context.openFileInput(usageFileName);
            if (fis != null) {
                // Reads the UTF-8 text that write() stored, char by char.
                InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
                int ch = reader.read();
                while (ch != -1) {
                    result.append(Character.toString((char) ch));
                    ch = reader.read();
                }

                fis.close();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to read file content. " + ex.getMessage());
        }
        if (addedEntry != null) {
            result.append(addedEntry);
        } else {
            result.deleteCharAt(result.length() - 1);
        }
        result.append("]");
        return result.toString();
    }

    public void truncateFileContent() {
        if (context != null) {
            Log.d(TAG, "truncating usage log file content");
            try {
                FileOutputStream outputStream = context.openFileOutput(usageFileName,
                        Context.MODE_PRIVATE);
                // Opening in MODE_PRIVATE instead of append replaces the file, so writing no bytes
                // leaves it empty.
                outputStream.write("".getBytes());
                outputStream.close();
            } catch (Exception e) {
                Log.e(TAG, "Failed to truncate usage log. " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns -1 when there is no session credential, the HTTP status when the request completes,
     * or 404 when the connection throws. The payload is the file plus the new entry when syncing,
     * the new entry alone when not syncing, or the file alone when there is no new entry.
     */
    public int send(Context context, String message, String entryType, boolean isSyncing) {
        int result = -1;
        Credential credential = SessionCredentials.getInstance().get();
        if (credential != null) {
            StringBuffer payload = new StringBuffer();
            String logEntry = null;
            if (message != null) {
                String sendEntryType = entryType != null ? entryType : usageLogEntryType;
                logEntry = formatLogEntryMessage(sendEntryType, logLevelWarning, message, true);
            }

            if (isSyncing && logEntry != null) {
                payload.append(getFileContent(logEntry));
            } else if (!isSyncing && logEntry != null) {
                payload.append("[");
                payload.append(logEntry);
                payload.append("]");

            } else {
                payload.append(getFileContent());
            }
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = provider.prepareOMCConnection(context,
                        credential,
                        Constants.SERVICE_MOBILE_LOG,
                        "POST",
                        new HashMap<>(),
                        payload.toString());
                urlConnection.connect();

                //receive response
                result = urlConnection.getResponseCode();
                // The buffered file is emptied only once the server has taken its entries.
                if (result == HttpURLConnection.HTTP_OK && (isSyncing || logEntry == null)) {
                    truncateFileContent();
                }

                Log.d(TAG, "omc compute type response code: " + result);
                // The response body is read only when debug logging is enabled; a status of 400 or
                // above is read from the error stream.
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    InputStream inputStream = result < HttpURLConnection.HTTP_BAD_REQUEST ? urlConnection.getInputStream() : urlConnection.getErrorStream();
                    if (inputStream != null) {
                        Log.d(TAG, "mobile-log response: " + provider.readStream(inputStream));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "connection failed" + e.getMessage());
                // a failed connection is reported as not found
                result = 404;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        return result;
    }
}
