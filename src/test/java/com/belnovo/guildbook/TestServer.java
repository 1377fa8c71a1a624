package com.belnovo.guildbook;

import static org.junit.Assert.fail;

import com.belnovo.guildbook.web.ParseClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test support: fixtures on the local Parse server through its REST API with the master key, what
 * its mail and push stand-ins recorded, and waiting for the app's background work.
 */
public final class TestServer {

    public static final String HOST = "http://localhost:1337/";

    private static final AtomicInteger sCounter = new AtomicInteger();

    private TestServer() {
    }

    /** A new e-mail address that no earlier run has used. */
    public static String uniqueEmail(String name) {
        return name + "." + System.currentTimeMillis() + "." + sCounter.incrementAndGet() + "@test.local";
    }

    /** Sends a REST request with the master key; path is below /parse/. Returns the JSON answer. */
    public static String rest(String method, String path, JSONObject body) throws Exception {
        return http(method, HOST + "parse/" + path, body == null ? null : body.toString().getBytes("UTF-8"));
    }

    /** Creates a user (username = e-mail, as the app does) with the given fields; returns its objectId. */
    public static String createUser(String email, String password, JSONObject fields) throws Exception {
        JSONObject body = fields == null ? new JSONObject() : new JSONObject(fields.toString());
        body.put("username", email).put("password", password).put("email", email);
        if (!body.has("firstName")) {
            body.put("firstName", "Test").put("lastName", "User");
        }
        return new JSONObject(rest("POST", "users", body)).getString("objectId");
    }

    /** GETs an object below /parse/ (e.g. "users/" + id, "classes/Guild/" + id). */
    public static JSONObject get(String path) throws Exception {
        return new JSONObject(rest("GET", path, null));
    }

    /** The objects of a class ("_User" for users) that match where; none while the class does not exist yet. */
    public static JSONArray find(String className, JSONObject where) throws Exception {
        String path = (className.startsWith("_") ? className.substring(1).toLowerCase() + "s" : "classes/" + className)
                + "?where=" + URLEncoder.encode(where.toString(), "UTF-8");
        try {
            return get(path).getJSONArray("results");
        } catch (IllegalStateException e) {
            return new JSONArray();
        }
    }

    public static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    /** The operation that adds these users to a relation. */
    public static JSONObject addUsers(String... userIds) throws Exception {
        JSONArray pointers = new JSONArray();
        for (String id : userIds) {
            pointers.put(pointer("_User", id));
        }
        return new JSONObject().put("__op", "AddRelation").put("objects", pointers);
    }

    /** A device of the user, linked to the user as ParseClient.linkUserToCurrentInstallation does. */
    public static void installation(String userId) throws Exception {
        rest("POST", "installations", new JSONObject().put("deviceType", "android")
                .put("installationId", java.util.UUID.randomUUID().toString()).put("userId", userId));
    }

    /** Stores a file; returns it as a Parse File field ({"__type": "File", "name", "url"}). */
    public static JSONObject upload(String name, byte[] content) throws Exception {
        return new JSONObject(http("POST", HOST + "parse/files/" + name, content)).put("__type", "File");
    }

    /** The HTTP status of a stored file: 200, or 404 once deleted. */
    public static int fileStatus(String name) throws Exception {
        return ((HttpURLConnection) new URL(HOST + "parse/files/" + ParseClient.APP_ID + "/" + name).openConnection())
                .getResponseCode();
    }

    /** The pushes the push stand-in recorded for a user's installations. */
    public static JSONArray pushes(String userId) throws Exception {
        return new JSONArray(http("GET", HOST + "test/pushes?userId=" + userId, null));
    }

    /** The mails the mail stand-in kept for an address. */
    public static JSONArray mails(String to) throws Exception {
        return new JSONArray(http("GET", HOST + "test/mails?to=" + to, null));
    }

    /**
     * Clicks a view as a person would, then runs the main looper (ButterKnife's click listeners
     * ignore a second click until the looper has run).
     */
    public static void click(android.view.View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper and waits until the condition holds (at most 20 s). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    private static String http(String method, String url, byte[] body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod(method);
        con.setRequestProperty("X-Parse-Application-Id", ParseClient.APP_ID);
        con.setRequestProperty("X-Parse-Master-Key", ParseClient.APP_MASTER_KEY);
        String type = url.contains("/files/") ? URLConnection.guessContentTypeFromName(url) : null;
        con.setRequestProperty("Content-Type", type == null ? "application/json" : type);
        if (body != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
        }
        int code = con.getResponseCode();
        InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        String answer = bytes.toString("UTF-8");
        if (code >= 400) {
            throw new IllegalStateException(method + " " + url + " -> " + code + " " + answer);
        }
        return answer;
    }
}
