/*
 * Launches the app's SplashActivity under Robolectric with native graphics, so views really draw.
 * The test checks that the fragment container holds a LoginFragment and that the e-mail field is
 * visible. It then walks the view tree into a text listing, prints it and checks it for "Log in".
 * Last, it lays the window out at 1080 x 1920, draws it into a bitmap and saves that as a PNG.
 */
package com.belnovo.guildbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belnovo.guildbook.ui.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app from its launcher as a person would, with no user logged in: the log-in screen
 * shows. Run alone (README's start command) it prints what the screen shows and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launcherShowsLogInScreen() throws Exception {
        ActivityController<SplashActivity> controller =
                Robolectric.buildActivity(SplashActivity.class).setup();
        // Runs the tasks posted during setup, so a fragment added by a posted transaction is in
        // place before the container lookup.
        ShadowLooper.idleMainLooper();
        SplashActivity activity = controller.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof LoginFragment);

        View root = activity.getWindow().getDecorView();
        StringBuilder screen = new StringBuilder();
        describe(root, screen);
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":\n" + screen);
        assertTrue(screen.toString().contains("Log in"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.login_et_email).getVisibility());

        // Measuring and laying out at the bitmap's exact size makes the draw below fill the whole
        // 1080 x 1920 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist there.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk in child order that appends one "ClassName: text" line per visible TextView
     * with non-empty content. A view that is not VISIBLE returns before the recursion, so its
     * whole subtree is left out.
     */
    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An EditText shows its hint only while its text is empty, so an empty e-mail field is
            // listed by its hint; a non-EditText TextView always uses its text, and an empty one
            // adds no line.
            CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText)
                    ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append(view.getClass().getSimpleName()).append(": ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
