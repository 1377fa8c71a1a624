/*
 * Reads and writes a handful of app settings in the default SharedPreferences: notification and
 * first-YouTube-use flags, the object ID of a guild the user created, a stored password hash and a
 * pending-logout flag. Each method taking a Context ignores a null one: setters then do nothing
 * and getters return their default. Setters use commit(), so the write reaches storage before they
 * return; its boolean result is ignored. setCurrentPassword stores only the SHA-256 hex of the
 * password, and getCurrentPassword returns that hash, converting an older plain value on first
 * read.
 */
package com.belnovo.guildbook.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.security.MessageDigest;

public class PrefUtils {
    private static final String PREF_NOTIFICATIONS = "notifications";
    private static final String PREF_YOUTUBE_USAGE = "youtubeUsedFirstTime";
    private static final String PREF_CREATED_GUILD_ID = "createdGuildObjectId";
    private static final String PREF_PWD = "currentPassword";
    private static final String PREF_NEEDS_LOGOUT = "needsLogout";

    public static void setNotificationsEnabled(Context c, boolean state) {
        if (c != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            prefs.edit().putBoolean(PREF_NOTIFICATIONS, state).commit();
        }
    }

    public static boolean isNotificationsEnabled(Context c) {
        // Returns true both for a null Context and for a value that was never set.
        boolean val = true;
        if (c != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            val = prefs.getBoolean(PREF_NOTIFICATIONS, true);
        }
        return val;
    }

    public static void setYTFirstTime(Context c, boolean state) {
        if (c != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            prefs.edit().putBoolean(PREF_YOUTUBE_USAGE, state).commit();
        }
    }

    public static boolean isYTFirstTime(Context c) {
        // Returns true until setYTFirstTime stores false, and also for a null Context.
        boolean val = true;
        if (c != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            val = prefs.getBoolean(PREF_YOUTUBE_USAGE, true);
        }
        return val;
    }

    public static void setCreatedGuildId(Context c, String objectId) {
        if (c != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            prefs.edit().putString(PREF_CREATED_GUILD_ID, objectId).commit();
        }
    }

    public static String getCreatedGuildId(Context c) {
        // Null when never set or for a null Context.
        String val = null;
        if (c != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            val = prefs.getString(PREF_CREATED_GUILD_ID, null);
        }
        return val;
    }

    /** Keeps only the password's hash (see hashPassword); null clears it. */
    public static void setCurrentPassword(Context c, String pwd) {
        if (c != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            prefs.edit().putString(PREF_PWD, pwd != null ? hashPassword(pwd) : null).commit();
        }
    }

    /** SHA-256 of the password in hex, as setCurrentPassword keeps it. */
    public static String hashPassword(String pwd) {
        try {
            StringBuilder sb = new StringBuilder();
            // The digest is 32 bytes, and each byte becomes two lowercase hex digits, so the
            // result is always 64 characters: the shape getCurrentPassword checks for. %02x prints
            // a negative byte as unsigned, so -1 becomes ff.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(pwd.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // An unknown algorithm or encoding, and also a null pwd, surface here as
            // IllegalStateException; setCurrentPassword checks for null first.
            throw new IllegalStateException(e);
        }
    }

    public static String getCurrentPassword(Context c) {
        String val = null;
        if (c != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            val = prefs.getString(PREF_PWD, null);
            // A password kept in plain before hashing is hashed in place, so it still checks.
            if (val != null && !val.matches("[0-9a-f]{64}")) {
                // For example, a stored abc has 3 characters, fails the 64-hex test and is
                // replaced by its hash, so the caller always gets a hash.
                val = hashPassword(val);
                prefs.edit().putString(PREF_PWD, val).commit();
            }
        }
        return val;
    }

    public static void setNeedsLogout(Context c, boolean needs) {
        if (c != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            prefs.edit().putBoolean(PREF_NEEDS_LOGOUT, needs).commit();
        }
    }

    public static boolean needsLogout(Context c) {
        // False unless setNeedsLogout stored true, and for a null Context.
        boolean val = false;
        if (c != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            val = prefs.getBoolean(PREF_NEEDS_LOGOUT, false);
        }
        return val;
    }
}
