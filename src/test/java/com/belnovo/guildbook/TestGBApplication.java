package com.belnovo.guildbook;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The application under Robolectric (robolectric.properties): a device creates the Application
 * once per process, but Robolectric creates one per test in the same class loader, where Parse's
 * static set-up of the test before would make Parse.initialize throw. Parse is taken down first.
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
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
