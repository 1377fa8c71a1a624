package com.belnovo.guildbook;

import com.parse.Parse;
import com.quickblox.core.server.Backend;

import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * The application under Robolectric (robolectric.properties). A device creates the Application
 * once per process; Robolectric creates one per test in the same class loader, with new data and
 * storage folders. So what the test before left in static fields goes first: Parse's set-up
 * (Parse.initialize would throw), the folders FileProvider remembers, the content providers, and
 * the QuickBlox stand-in's server data and devices (its ids keep counting). Robolectric ends each
 * test with onTerminate: what the test started through AppFixtures is closed then.
 */
public class TestGBApplication extends GBApplication {

    @Override
    public void onCreate() {
        try {
            // The queue of the test before would close a connectivity listener it never opened.
            Field queue = Parse.class.getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            queue.set(null, null);
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
            Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Backend.reset();
        // A thread of the test before may have opened a provider again after Robolectric's reset,
        // on that test's application and database.
        ShadowContentResolver.reset();
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        AppFixtures.close();
        super.onTerminate();
    }
}
