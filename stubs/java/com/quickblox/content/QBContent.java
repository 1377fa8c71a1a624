// Stand-in for the QuickBlox SDK (not served by any registry): uploads a file's bytes to the in-process server and reads them back.
package com.quickblox.content;

import android.os.Bundle;

import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBProgressCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.Backend;
import com.quickblox.core.server.Performer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies a file's bytes into the in-process server and serves them back by id or uid; unlike the
 * QuickBlox SDK, it keeps neither the publicAccess flag nor the tags given to uploadFileTask, so
 * no stored file is public or tagged.
 */
public class QBContent {

    /** Reads the file, reporting the percentage read to progress on the main thread, and stores it. */
    public static Performer<QBFile> uploadFileTask(final File file, boolean publicAccess, String tags,
                                                   final QBProgressCallback progress) {
        return new Performer<QBFile>() {
            @Override
            protected QBFile run() throws QBResponseException {
                Backend.sessionUserId();
                Backend.Device device = Backend.device();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = new FileInputStream(file)) {
                    long total = Math.max(1, file.length());
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        final int percent = (int) (out.size() * 100 / Math.max(total, out.size()));
                        if (progress != null) {
                            Backend.post(device, () -> progress.onProgressUpdate(percent));
                        }
                    }
                } catch (IOException e) {
                    throw new QBResponseException("Cannot read file: " + e.getMessage());
                }
                return Backend.putFile(file.getName(), out.toByteArray());
            }
        };
    }

    public static Performer<QBFile> getFile(final int id) {
        return new Performer<QBFile>() {
            @Override
            protected QBFile run() throws QBResponseException {
                Backend.sessionUserId();
                return Backend.getFile(id);
            }
        };
    }

    public static Performer<InputStream> downloadFile(final String uid, Bundle params) {
        return new Performer<InputStream>() {
            @Override
            protected InputStream run() throws QBResponseException {
                Backend.sessionUserId();
                return new ByteArrayInputStream(Backend.getContent(uid));
            }
        };
    }
}
