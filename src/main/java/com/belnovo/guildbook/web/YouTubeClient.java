package com.belnovo.guildbook.web;

import android.content.Context;
import android.util.Log;

import com.belnovo.guildbook.R;
import com.belnovo.guildbook.ui.CreateBuildFragmentNew;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads videos to the user's YouTube channel through the YouTube Data API resumable upload:
 * a POST with the video's metadata returns an upload address in "Location", and a PUT of the
 * file's bytes to it returns the new video resource.
 */
public class YouTubeClient {
    private static final String TAG = YouTubeClient.class.getSimpleName();

    /**
     * When set, this system property replaces the string resource youtube_upload_url.
     */
    public static final String UPLOAD_URL_PROPERTY = "guildbook.youtube.upload.url";

    private static final String VIDEO_CONTENT_TYPE = "video/*";

    /**
     * Runs on a background thread of its own. The listener, which may be null, hears progress in
     * percent (0..100), then either the new video's id or an error message, all from that thread.
     */
    public static void uploadVideo(Context context, final String accessToken, final File video,
                                   final CreateBuildFragmentNew.OnVideoUploadListener listener) {
        String url = System.getProperty(UPLOAD_URL_PROPERTY);
        if (url == null || url.equals("")) {
            url = context.getString(R.string.youtube_upload_url);
        }
        final String uploadUrl = url + "?uploadType=resumable&part=snippet,status";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String location = startUpload(uploadUrl, accessToken, video);
                    String videoId = sendFile(location, video, listener);
                    Log.d(TAG, "Uploaded '" + video.getName() + "' as video " + videoId);
                    if (listener != null) {
                        listener.onSuccess(videoId);
                    }
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "Cannot upload video: " + e.getLocalizedMessage());
                    if (listener != null) {
                        listener.onFail("Cannot upload video: " + e.getLocalizedMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Sends the metadata and returns the address the file's bytes go to.
     */
    private static String startUpload(String uploadUrl, String accessToken, File video) throws IOException, JSONException {
        JSONObject metadata = new JSONObject()
                .put("snippet", new JSONObject().put("title", video.getName()))
                .put("status", new JSONObject().put("privacyStatus", "public"));
        byte[] body = metadata.toString().getBytes("UTF-8");

        HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("X-Upload-Content-Length", String.valueOf(video.length()));
            conn.setRequestProperty("X-Upload-Content-Type", VIDEO_CONTENT_TYPE);
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            readResponse(conn);
            String location = conn.getHeaderField("Location");
            if (location == null) {
                throw new IOException("no upload address in the server's answer");
            }
            return location;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * PUTs the file to location, reporting progress, and returns the "id" of the video resource
     * in the answer.
     */
    private static String sendFile(String location, File video,
                                   CreateBuildFragmentNew.OnVideoUploadListener listener) throws IOException, JSONException {
        long total = video.length();
        HttpURLConnection conn = (HttpURLConnection) new URL(location).openConnection();
        try {
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", VIDEO_CONTENT_TYPE);
            conn.setFixedLengthStreamingMode(total);
            if (listener != null) {
                listener.onProgress(0);
            }
            InputStream in = new FileInputStream(video);
            OutputStream out = conn.getOutputStream();
            try {
                byte[] buffer = new byte[64 * 1024];
                long sent = 0;
                int lastPercent = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    sent += read;
                    int percent = (int) (sent * 100 / total);
                    if (percent != lastPercent && listener != null) {
                        listener.onProgress(percent);
                    }
                    lastPercent = percent;
                }
            } finally {
                in.close();
                out.close();
            }
            return new JSONObject(readResponse(conn)).getString("id");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Returns the body of a 2xx answer; any other answer is thrown with its code and body.
     */
    private static String readResponse(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        boolean ok = code >= 200 && code < 300;
        InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
        String body = "";
        if (in != null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                body = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }
        if (!ok) {
            throw new IOException("HTTP " + code + " " + body);
        }
        return body;
    }
}
