package com.belnovo.guildbook;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * The application under Robolectric (robolectric.properties). A device creates the Application
 * once per process; Robolectric creates one per test in the same class loader, with new data and
 * storage folders. So what the test before left in static fields goes first: Parse's set-up
 * (Parse.initialize would throw) and the folders FileProvider remembers.
 */
public class TestGBApplication extends GBApplication {

    @Override
    public void onCreate() {
        try {
            // The queue of the test before would close a connectivity listener it never opened.
            Field queue = Class.forName("com.parse.Parse").getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            queue.set(null, null);
            Method destroy = Class.forName("com.parse.Parse").getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
            Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
