/*
 * Deletes a named file from the Parse server on a background thread by sending an HTTP DELETE to
 * the server's files/ endpoint with application-id and master-key headers. doInBackground takes
 * the file name as its first argument and returns the whole response body, or null when no name is
 * given or any I/O step throws. onPostExecute then runs on the main thread: an empty body calls
 * onSuccess, and anything else, including null, is stored and passed to onFail. Both hooks only
 * log unless a subclass overrides them.
 */
package com.belnovo.guildbook.util;

import android.os.AsyncTask;
import android.util.Log;

import com.belnovo.guildbook.GBApplication;
import com.belnovo.guildbook.web.ParseClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class DeleteFileTask extends AsyncTask<String, Void, String> {
    private static final String TAG = DeleteFileTask.class.getSimpleName();

    /**
     * Set in the background thread and read later by the hooks on the main thread.
     */
    private String mFileName;
    private String mErrorResponse;

    @Override
    protected String doInBackground(String... params) {
        String result = null;

        if (params != null && params.length != 0) {
            mFileName = params[0];
            Log.d(TAG, "Start deleting file " + mFileName);

            try {
                // The file name is appended after files/ to the base address returned by
                // GBApplication.getParseServer().
                URL url = new URL(GBApplication.getParseServer() + "files/" + mFileName);
                HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
                try {
                httpCon.setDoOutput(true);
                httpCon.setDoInput(true);
                httpCon.setRequestProperty(
                        "Content-Type", "application/x-www-form-urlencoded");
                httpCon.setRequestProperty(
                        "X-Parse-Application-Id", ParseClient.APP_ID);
                httpCon.setRequestProperty(
                        "X-Parse-Master-Key", ParseClient.APP_MASTER_KEY);

                httpCon.setRequestMethod("DELETE");
                httpCon.setDoOutput(true);
                httpCon.connect();

                // HttpURLConnection.getInputStream throws IOException for error status codes. That
                // leaves result null, which leads to onFail.
                BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
                try {

                StringBuilder sb = new StringBuilder();
                String temp;
                while ((temp = in.readLine()) != null) {
                    // Each line gets a trailing space, so a body "{}" becomes "{} ", and only a
                    // body with no lines at all yields "".
                    sb.append(temp).append(" ");
                }
                result = sb.toString();

                } finally {
                    // The nested finally blocks close the reader and then disconnect, even when
                    // reading throws.
                    in.close();
                }
                } finally {
                    httpCon.disconnect();
                }
                Log.d(TAG, "Response: " + result);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String output) {
        // Only an exactly empty result counts as success. A null result from an exception, or any
        // body text, goes to onFail.
        if (output != null && output.equals("")) {
            onSuccess();
        } else {
            mErrorResponse = output;
            onFail();
        }
    }

    /**
     * An override hook for subclasses that runs on the main thread after a successful delete.
     */
    protected void onSuccess() {
        Log.d(TAG, "Successfully deleted file: " + mFileName);
    }

    /**
     * An override hook for failure. mErrorResponse is null when no response was read.
     */
    protected void onFail() {
        Log.d(TAG, "Cannot delete file: " + mErrorResponse);
    }
}
