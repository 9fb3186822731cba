package com.evlenex.internal.ent2.cloud.management.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class MediaUtils {

    /**
     * The URI must use the content scheme; anything else, including a null URI or scheme, returns
     * null before any query is made.
     */
    public static File getFileForContentUri(ContentResolver contentResolver, Uri contentUri) {
        if (contentUri == null || contentUri.getScheme() == null || contentUri.getScheme().compareTo(ContentResolver.SCHEME_CONTENT) != 0)
            return null;

        long mediaId;
        try {
            File file = new File(contentUri.getPath());
            // getName() yields only the last path segment, so ".../images/media/7" gives 7, while
            // a non-numeric tail such as a file name makes parseLong throw, and the method returns
            // null.
            mediaId = Long.parseLong(file.getName());
        }
        catch (NumberFormatException e) {
            return null;
        }

        // The volume is the URI's first path segment, e.g. "external" in content://media/external/audio/media/42.
        return getFileForMediaId(contentResolver, mediaId, contentUri.getPathSegments().get(0));
    }

    /**
     * Looks up one row whose _ID equals mediaId and reads only the first match. It returns null
     * when the query gives no cursor or no rows.
     */
    private static File getFileForMediaId(ContentResolver contentResolver, long mediaId, String volumeName) {
        File mediaFile = null;

        Cursor cursor = null;

        try {
            Uri uri = MediaStore.Files.getContentUri(volumeName);
            String[] projection = {MediaStore.MediaColumns.DATA};
            String selection = MediaStore.Files.FileColumns._ID + " = ?";
            String[] selectionArgs = new String[]{String.valueOf(mediaId)};
            cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToNext()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if DATA is not in the
                // result, and that exception escapes to the caller.
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                String filePath = cursor.getString(columnIndex);
                mediaFile = new File(filePath);
            }
        } finally {
            // Closing in finally releases the cursor even when reading the column throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return mediaFile;
    }
}
