package com.belnovo.guildbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnovo.guildbook.web.ParseService;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Test support for the account jobs: guild fixtures on the server, the photo a user picks and
 * crops, the app's background ParseService work, and the text of the app's popups.
 */
public final class AccountFixtures {

    private AccountFixtures() {
    }

    /** Creates a guild (name stored lower case, as the app does) led by leaderId; returns its objectId. */
    public static String createGuild(String name, String gameTitle, String leaderId) throws Exception {
        JSONObject body = new JSONObject().put("name", name.toLowerCase()).put("game_title", gameTitle)
                .put("platform", "PC").put("access", 2);
        String id = new JSONObject(TestServer.rest("POST", "classes/Guild", body)).getString("objectId");
        JSONObject leader = new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", leaderId);
        JSONObject add = new JSONObject().put("__op", "AddRelation").put("objects", new JSONArray().put(leader));
        TestServer.rest("PUT", "classes/Guild/" + id, new JSONObject().put("leaders", add).put("users", add));
        return id;
    }

    /** The objectIds of the users in a guild's relation (users, leaders). */
    public static String relationIds(String guildId, String key) throws Exception {
        JSONObject where = new JSONObject().put("$relatedTo", new JSONObject().put("key", key).put("object",
                new JSONObject().put("__type", "Pointer").put("className", "Guild").put("objectId", guildId)));
        JSONArray users = new JSONObject(TestServer.rest("GET", "users?where="
                + Uri.encode(where.toString()), null)).getJSONArray("results");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < users.length(); i++) {
            ids.append(users.getJSONObject(i).getString("objectId")).append(' ');
        }
        return ids.toString();
    }

    /** A user as the server holds it. */
    public static JSONObject user(String userId) throws Exception {
        return new JSONObject(TestServer.rest("GET", "users/" + userId, null));
    }

    /**
     * The user has granted storage and camera, as the photo screens ask; FileProvider reads its
     * roots again for this test's app (it keeps them in a static cache).
     */
    public static void grantPhotoPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * With the app's ChoosePhotoDialog open: the user picks "Photo from gallery", the gallery
     * returns a picture, and the user crops it in the crop screen the app starts.
     */
    public static void pickAndCropPhoto(FragmentActivity host) throws Exception {
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("ChoosePhotoDialog");
        assertNotNull("the photo dialog", dialog);
        TestServer.click(dialog.getView().findViewById(R.id.choose_img_gallery));
        File picture = new File(host.getCacheDir(), "picked_" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity shadow = shadowOf(host);
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        ActivityController<CropImageActivity> cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup();
        TestServer.click(findText(cropper.get().getWindow().getDecorView(), "Crop"));
        shadow.receiveResult(crop, shadowOf(cropper.get()).getResultCode(), shadowOf(cropper.get()).getResultIntent());
        cropper.destroy();
    }

    /** Runs the ParseService work the app started (the service runs its intents one by one). */
    public static void runParseService() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(ParseService.class.getName())) {
                Robolectric.buildIntentService(ParseService.class, i).create().handleIntent().destroy();
            }
        }
    }

    /** The message of the latest popup (Utils.showPopup), or null. */
    public static String popupText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null ? null : (TextView) d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
