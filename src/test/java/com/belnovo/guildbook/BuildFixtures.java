package com.belnovo.guildbook;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test support for the build screens: a logged-in user, builds on the local Parse server, the
 * YouTube stand-in (stubs/youtube-upload, started here unless it runs) and a browser for AppAuth.
 */
public final class BuildFixtures {

    public static final String YOUTUBE = "https://localhost:1339/";

    private BuildFixtures() {
    }

    /** Creates a user and logs in as that user; returns its objectId. */
    public static String logInNewUser(String name) throws Exception {
        String email = TestServer.uniqueEmail(name);
        String id = TestServer.createUser(email, AppFixtures.PASSWORD, new JSONObject().put("firstName", name).put("lastName", "Builder"));
        ParseUser.logIn(email, AppFixtures.PASSWORD);
        return id;
    }

    /**
     * Saves a build of the user with one gear row, a video file (a Parse file's name, or null) and
     * the given YouTube ids; returns its objectId.
     */
    public static String createBuild(String userId, String game, String name, String videoFile, String... videoIds) throws Exception {
        JSONArray videos = new JSONArray();
        for (String id : videoIds) {
            videos.put(new JSONObject().put("video_id", id));
        }
        JSONObject content = new JSONObject().put("name", name)
                .put("gear", new JSONArray().put(new JSONObject().put("Helm", "Iron")))
                .put("skills", new JSONArray()).put("stats", new JSONArray());
        JSONObject build = new JSONObject().put("game", game).put("content", content.toString())
                .put("user", TestServer.pointer("_User", userId));
        if (videoFile != null) {
            build.put("video", new JSONObject().put("__type", "File").put("name", videoFile));
        }
        if (videoIds.length > 0) {
            build.put("videos", new JSONObject().put("videos", videos).toString());
        }
        return new JSONObject(TestServer.rest("POST", "classes/Build", build)).getString("objectId");
    }

    /** The user's Build rows on the server. */
    public static JSONArray builds(String userId) throws Exception {
        return TestServer.find("Build", new JSONObject().put("user", TestServer.pointer("_User", userId)));
    }

    /** Starts the YouTube stand-in unless it answers, and lets this JVM trust its certificate. */
    public static void startYouTube() throws Exception {
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        keys.load(null, null);
        try (InputStream in = new FileInputStream("stubs/youtube-upload/localhost.pem")) {
            keys.setCertificateEntry("youtube-upload", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        if (youTubeAnswers()) {
            return;
        }
        final Process server = new ProcessBuilder("node", "stubs/youtube-upload/index.js")
                .redirectErrorStream(true).redirectOutput(new File("target/youtube-upload.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100 && !youTubeAnswers(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean youTubeAnswers() {
        try {
            ((HttpURLConnection) new URL(YOUTUBE).openConnection()).getResponseCode();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The file the stand-in kept for an uploaded video. */
    public static File youTubeVideo(String id) {
        return new File("/tmp/guildbook-youtube", id);
    }

    /** Installs a browser that AppAuth can pick for the sign-in page. */
    public static void installBrowser() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "test.browser";
        info.activityInfo.name = "test.browser.Browser";
        info.filter = new IntentFilter(Intent.ACTION_VIEW);
        info.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        info.filter.addDataScheme("http");
        info.filter.addDataScheme("https");
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "test.browser";
        pkg.signatures = new Signature[] {new Signature("0102")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), info);
    }
}
