package com.belnovo.guildbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.ui.MainActivity;
import com.belnovo.guildbook.web.QBService;
import com.parse.ParseUser;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test support shared by the job tests: the app started as a user starts it, its screens and the
 * services they start run as Android runs them and closed after the test, the pushes Parse
 * delivers, the photo a user picks and crops, and what the screens show.
 */
public final class AppFixtures {

    public static final String PASSWORD = "secret1";

    private static final List<ActivityController<?>> ACTIVITIES = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();

    private AppFixtures() {
    }

    /** Creates a user, logs in and starts the app from its launcher; returns the main screen it opens. */
    public static MainActivity startMain() throws Exception {
        String email = TestServer.uniqueEmail("main");
        TestServer.createUser(email, PASSWORD, null);
        return startApp(email);
    }

    /** Logs the user in and starts the app from its launcher; returns the main screen it opens. */
    public static MainActivity startApp(String email) throws Exception {
        ParseUser.logOut();
        ParseUser.logIn(email, PASSWORD);
        return follow(start(SplashActivity.class, null), MainActivity.class);
    }

    /** Builds and sets up an activity (for the intent an earlier screen started); close() closes it. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        ACTIVITIES.add(controller);
        return controller.setup().get();
    }

    /** Sends the activity to the background and brings it back, as leaving the app and returning does. */
    public static void leaveAndReturn(Activity activity) {
        for (ActivityController<?> c : ACTIVITIES) {
            if (c.get() == activity) {
                c.pause().stop().restart().start().resume();
            }
        }
    }

    /** Starts the activity that the given one started last. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        return start(type, shadowOf(from).getNextStartedActivity());
    }

    /**
     * Hands each service intent the app started to its service, one instance per class as on a
     * device; the intents of the services named (simple class names) are dropped.
     */
    public static void runServices(String... dropped) throws Exception {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = i.getComponent() == null ? null : i.getComponent().getClassName();
            if (name != null && !Arrays.asList(dropped).contains(name.replaceAll(".*\\.", ""))) {
                if (!SERVICES.containsKey(name)) {
                    SERVICES.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
                }
                SERVICES.get(name).withIntent(i).startCommand(0, 1);
            }
        }
    }

    /** Waits as TestServer.waitFor does, meanwhile running the services the app starts (but those named). */
    public static void waitFor(String what, Callable<Boolean> condition, String... dropped) throws Exception {
        TestServer.waitFor(what, () -> {
            runServices(dropped);
            return condition.call();
        });
    }

    /** Destroys the activities that have finished, as Android does. */
    public static void destroyFinished() {
        for (Iterator<ActivityController<?>> i = ACTIVITIES.iterator(); i.hasNext(); ) {
            ActivityController<?> c = i.next();
            if (c.get().isFinishing()) {
                c.pause().stop().destroy();
                i.remove();
            }
        }
    }

    /**
     * Closes the test's screens and services (none stays on the app-wide bus), drops the chat
     * messages waiting for a notification and logs out (TestGBApplication.onTerminate).
     */
    public static void close() {
        for (ActivityController<?> controller : ACTIVITIES) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                System.out.println("Cannot close " + controller.get() + ": " + e);
            }
        }
        ACTIVITIES.clear();
        for (ServiceController<? extends Service> controller : SERVICES.values()) {
            controller.destroy();
        }
        SERVICES.clear();
        QBService.resetPendingMsgsNotifications();
        ParseUser.logOut();
    }

    /** Delivers a push's data to the app as Parse broadcasts it. */
    public static void deliverPush(JSONObject data) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data.toString()));
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the push stand-in kept count pushes for the user's devices, and delivers them. */
    public static void deliverPushes(String userId, int count) throws Exception {
        JSONArray[] pushes = new JSONArray[1];
        waitFor(count + " pushes", () -> (pushes[0] = TestServer.pushes(userId)).length() >= count);
        for (int i = 0; i < pushes[0].length(); i++) {
            deliverPush(pushes[0].getJSONObject(i).getJSONObject("data"));
        }
    }

    /** The user lets the app store files and use the camera. */
    public static void allowPhotos() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /**
     * With the app's ChoosePhotoDialog open: the user picks "Photo from gallery", the gallery
     * returns a picture, and the user crops it in the crop screen the app starts.
     */
    public static void pickAndCropPhoto(Activity host) throws Exception {
        TestServer.click(ShadowDialog.getLatestDialog().findViewById(R.id.choose_img_gallery));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(host).peekNextStartedActivityForResult().intent.getAction());
        pick(host, file(host.getCacheDir(), "picked_" + System.nanoTime() + ".png", png(0xff3366cc)));
        crop(host);
    }

    /** Answers the picker that the screen opened last with the file. */
    public static void pick(Activity screen, File file) {
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The crop screen that the screen started (the cropper stand-in) crops the picture and answers. */
    public static void crop(Activity screen) {
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        CropImageActivity cropper = start(CropImageActivity.class, crop);
        TestServer.click(find(cropper.getWindow().getDecorView(), "Crop"));
        shadowOf(screen).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** A file of this content in the folder (made if missing). */
    public static File file(File folder, String name, byte[] content) throws Exception {
        folder.mkdirs();
        return Files.write(new File(folder, name).toPath(), content).toFile();
    }

    /** A small PNG image of one colour. */
    public static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Whether the app's games catalogue (seeded from the assets on the first start) holds the game. */
    public static boolean gameKnown(String name) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                GuildBook.GamesTwitch.CONTENT_URI, null, "name = ?", new String[] {name}, null)) {
            return c != null && c.moveToFirst();
        }
    }

    /** The message of the latest popup (Utils.showPopup), or null. */
    public static String popupText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null ? null : (TextView) d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The first shown TextView under root with exactly this text, or null. */
    public static TextView find(View root, CharSequence text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The text of a TextView in this view. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The view laid out as a tall frame lays it out (lists then hold their rows). */
    public static <T extends View> T laidOut(T view) {
        view.measure(0, 0);
        view.layout(0, 0, 1080, 5000);
        return view;
    }
}
