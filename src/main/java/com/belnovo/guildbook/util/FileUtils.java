/*
 * Turns a picked Uri into a local file path and copies files. getPath returns file paths as they
 * are. For content it reads the media store's data column, either directly or through the media
 * provider for media documents, or builds a primary-storage path for external-storage documents.
 * Otherwise it falls back to copyToCache, which streams the content into the cache directory. Both
 * copy methods end in the stream copy, which closes the output, while each caller closes its
 * input.
 */
package com.belnovo.guildbook.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: resolving picked content to a file path, and copying files.
 */
public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Returns an absolute file path for a file:// URI, a content:// URI (media store, documents)
     * or null. Content that has no file path, such as a document from a cloud provider, is copied
     * into the app's cache directory and that copy's path is returned. Null when the content
     * cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        // A Uri with no scheme is treated as a plain path, so "/sdcard/a.jpg" parsed as a Uri
        // comes back unchanged.
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Other schemes, such as http, return null without trying the cache copy.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }

        String path = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids look like "primary:DCIM/a.jpg" or "image:42".
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            // The split limit of 2 keeps later colons in the relative path: "primary:a:b.jpg"
            // gives "a:b.jpg". Ids of volumes other than primary leave path null and go to the
            // cache copy.
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())
                    && split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                path = Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length == 2) {
                Uri contentUri = null;
                // Any other media type, such as "document:7", leaves contentUri null, and so path
                // stays null.
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null) {
                    try {
                        // "image:42" becomes the images content Uri with 42 appended, and that
                        // row's data column is read.
                        path = getDataColumn(context, ContentUris.withAppendedId(contentUri, Long.parseLong(split[1])));
                    } catch (NumberFormatException e) {
                        // A non-numeric id leaves path null, so the cache copy below still runs.
                        Log.e(TAG, "Bad media document id: " + uri);
                    }
                }
            }
        } else {
            path = getDataColumn(context, uri);
        }
        // This branch is also reached for documents from any other authority and for content with
        // no data column.
        if (path == null) {
            path = copyToCache(context, uri);
        }
        return path;
    }

    private static String getDataColumn(Context context, Uri uri) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
            if (c != null && c.moveToFirst()) {
                int index = c.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex returns -1 when the provider's answer lacks the column.
                if (index > -1) {
                    return c.getString(index);
                }
            }
        } catch (RuntimeException e) {
            // Providers without a "_data" column may throw instead of leaving it out.
            Log.d(TAG, "No file path for " + uri + ": " + e.getLocalizedMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        ContentResolver cr = context.getContentResolver();
        String name = null;
        Cursor c = null;
        try {
            c = cr.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null && c.moveToFirst()) {
                // Only the display name was requested, so it is column 0.
                name = c.getString(0);
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "No display name for " + uri + ": " + e.getLocalizedMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // A missing or empty name gets a time-based name, for example "content_1700000000000".
        if (name == null || name.equals("")) {
            name = "content_" + System.currentTimeMillis();
        }
        // Only the last path segment of the name is kept, so "../x.mp4" is written as x.mp4 inside
        // the cache directory. An existing file of that name is overwritten.
        File dst = new File(context.getCacheDir(), new File(name).getName());
        try {
            InputStream in = cr.openInputStream(uri);
            if (in == null) {
                // A null stream gives null with no file written.
                return null;
            }
            try {
                copy(in, new FileOutputStream(dst));
            } finally {
                in.close();
            }
            return dst.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Cannot copy " + uri + ": " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Copies src to dst, replacing dst.
     */
    public static void copy(File src, File dst) throws IOException {
        // Opening src throws before dst is touched, so a missing source leaves dst as it was.
        InputStream in = new FileInputStream(src);
        try {
            copy(in, new FileOutputStream(dst));
        } finally {
            in.close();
        }
    }

    /**
     * Copies everything from in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 only at the end of the stream, so the whole input is copied however
            // large it is.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // out is closed even when a write fails, which can leave a partly written file behind.
            out.close();
        }
    }
}
