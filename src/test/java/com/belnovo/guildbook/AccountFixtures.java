package com.belnovo.guildbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
 * Test support for the account jobs: guild fixtures, the photo a user picks and crops, the
 * ParseService work the app starts, and the text of the app's popups.
 */
public final class AccountFixtures {

    private AccountFixtures() {
    }

    /** A guild (name stored lower case, as the app does) led by leaderId; returns its objectId. */
    public static String createGuild(String name, String gameTitle, String leaderId) throws Exception {
        String id = new JSONObject(TestServer.rest("POST", "classes/Guild", new JSONObject().put("name", name.toLowerCase())
                .put("game_title", gameTitle).put("platform", "PC").put("access", 2))).getString("objectId");
        JSONObject add = new JSONObject().put("__op", "AddRelation").put("objects", new JSONArray().put(
                new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", leaderId)));
        TestServer.rest("PUT", "classes/Guild/" + id, new JSONObject().put("leaders", add).put("users", add));
        return id;
    }

    /** The objectIds of the users in a guild's relation (users, leaders). */
    public static String relationIds(String guildId, String key) throws Exception {
        JSONObject guild = new JSONObject().put("__type", "Pointer").put("className", "Guild").put("objectId", guildId);
        JSONObject where = new JSONObject().put("$relatedTo", new JSONObject().put("key", key).put("object", guild));
        return TestServer.rest("GET", "users?keys=objectId&where=" + Uri.encode(where.toString()), null);
    }

    public static JSONObject user(String userId) throws Exception {
        return new JSONObject(TestServer.rest("GET", "users/" + userId, null));
    }

    /** The user has granted storage and camera; FileProvider (static cache) reads this test's roots. */
    public static void grantPhotoPermissions() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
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

    /** Runs the ParseService requests the app started, as the system would. */
    public static void runParseService() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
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
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
