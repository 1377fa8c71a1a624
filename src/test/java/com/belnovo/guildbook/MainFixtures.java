package com.belnovo.guildbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belnovo.guildbook.ui.MainActivity;
import com.belnovo.guildbook.web.ParseService;
import com.belnovo.guildbook.web.QBService;
import com.parse.Parse;
import com.parse.ParseUser;
import com.quickblox.core.server.Backend;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Test support for the main screen: start it as a signed-in user would, run the services it
 * starts, and leave a clean state (screens and services closed, logged out, Parse reset so that
 * the next test's GBApplication can initialise it again).
 */
public final class MainFixtures {

    /** The app under test: GBApplication, after Parse's state from an earlier test in this JVM is dropped. */
    public static class App extends GBApplication {
        @Override
        public void onCreate() {
            resetParse();
            super.onCreate();
        }
    }

    private static final List<ActivityController<?>> ACTIVITIES = new ArrayList<>();
    private static final List<ServiceController<?>> SERVICES = new ArrayList<>();

    private MainFixtures() {
    }

    /** Creates a user, logs in and starts the app from its launcher; returns the main screen it opens. */
    public static MainActivity startMain() throws Exception {
        String email = TestServer.uniqueEmail("main");
        TestServer.createUser(email, "secret1", null);
        Backend.reset();
        ParseUser.logIn(email, "secret1");
        SplashActivity splash = start(SplashActivity.class, null);
        return start(MainActivity.class, shadowOf(splash).getNextStartedActivity());
    }

    /** Builds and sets up an activity (for the intent an earlier screen started), closed by close(). */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ACTIVITIES.add(controller);
        return controller.get();
    }

    /** Runs the services the activity has started so far (ParseService requests, QBService), as the system would. */
    public static void runServices(Activity activity) {
        for (Intent s; (s = shadowOf(activity).getNextStartedService()) != null; ) {
            String name = s.getComponent() == null ? "" : s.getComponent().getClassName();
            if (ParseService.class.getName().equals(name)) {
                Robolectric.buildIntentService(ParseService.class, s).create().handleIntent().destroy();
            } else if (QBService.class.getName().equals(name)) {
                SERVICES.add(Robolectric.buildService(QBService.class, s).create().startCommand(0, 1));
            }
        }
    }

    public static void close() {
        for (ActivityController<?> c : ACTIVITIES) {
            c.pause().stop().destroy();
        }
        ACTIVITIES.clear();
        for (ServiceController<?> c : SERVICES) {
            c.destroy();
        }
        SERVICES.clear();
        ParseUser.logOut();
        Backend.reset();
        resetParse();
    }

    private static void resetParse() {
        // Parse's command cache has no connectivity notifier under Robolectric: dropped, not closed.
        try {
            Field queue = Parse.class.getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            queue.set(null, null);
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
