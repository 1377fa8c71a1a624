/*
 * Wraps support-library permission calls. hasPermission checks one runtime grant for a Context,
 * and requestPermission asks for several at once; the result arrives in the activity's callback
 * tagged with requestCode.
 */
package com.belnovo.guildbook.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {
    public static boolean hasPermission(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(String[] permission, int requestCode, Activity context) {
        ActivityCompat.requestPermissions(context, permission, requestCode);
    }
}
