/*
 * Handles incoming push messages by parsing the JSON payload in the intent and choosing an outcome
 * from its alert object. A ban flag triggers logout. A chat-added alert starts a background join
 * of that chat through UtilityTasksService. Any other type is stored as a notification row and may
 * also be shown in the status bar. A malformed payload is printed and otherwise ignored.
 */
package com.belnovo.guildbook.web;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.belnovo.guildbook.GBApplication;
import com.belnovo.guildbook.data.GuildBook;
import com.belnovo.guildbook.model.DBNotification;
import com.belnovo.guildbook.ottoevents.StartLogoutEvent;
import com.belnovo.guildbook.util.FormatUtils;
import com.belnovo.guildbook.util.PrefUtils;
import com.parse.ParsePushBroadcastReceiver;
import com.squareup.otto.Bus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onPushReceive does not call super, so the base receiver's own handling of the push does not run.
 */
public class PushReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        if (intent == null || context == null) return;

        // Pushes without this extra are dropped silently. The alert member must be a JSON object;
        // if it is missing or is a plain string, getJSONObject throws and the catch block only
        // prints the trace.
        if (intent.hasExtra("com.parse.Data")) {
            String pushData = intent.getStringExtra("com.parse.Data");
            Log.d("push", pushData);
            JSONObject json;
            try {
                json = new JSONObject(pushData);
                JSONObject alert = json.getJSONObject("alert");
                if (alert.has("user_banned")) {
                    boolean banned = alert.getBoolean("user_banned");
                    String userId = alert.getString("userId"); // not used
                    // A false flag does nothing. On true, the logout event goes to the main bus
                    // and the needs-logout preference is set as well.
                    if (banned) {
                        Bus bus = GBApplication.getMainBus();
                        bus.post(new StartLogoutEvent());
                        PrefUtils.setNeedsLogout(context, true);
                    }
                } else {
                    // Every non-ban alert must carry a type string, or JSONException ends handling
                    // here.
                    String notificationType = alert.getString("type");
                    if (notificationType.equals("user_chat_added")) { // start joining the guild chat
                        // Without a chatId the alert is dropped; nothing is stored or shown for
                        // this type.
                        if (alert.has("chatId")) {
                            String dialogId = alert.getString("chatId");
                            Intent intentJoinChat = new Intent(context, UtilityTasksService.class);
                            intentJoinChat.setAction(UtilityTasksService.ACTION_JOIN_CHAT);
                            intentJoinChat.putExtra(UtilityTasksService.EXTRA_DIALOG_ID, dialogId);
                            context.startService(intentJoinChat);
                        }
                    } else {
                        // Keeps the whole alert JSON as text along with the current time. The row
                        // is inserted whether or not notifications are enabled; that setting only
                        // decides whether a status-bar notification appears.
                        DBNotification n = new DBNotification(System.currentTimeMillis(), 1, notificationType, alert.toString());

                        // save it to our local database immediately
                        ContentValues values = n.getDBValues();
                        ContentResolver cr = context.getContentResolver();
                        cr.insert(GuildBook.Notifications.CONTENT_URI, values);
                        if (PrefUtils.isNotificationsEnabled(context)) {
                            sendNotification(context, n);
                        }
                    }
                }
                Log.d("push", alert.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendNotification(Context context, DBNotification n) {
        if (context == null || n == null) return;

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The vibration pattern alternates off and on times in milliseconds: wait 500, vibrate
        // 100, wait 500, vibrate 100. The light blinks white, 3000 ms on and 3000 ms off, and
        // auto-cancel removes the notification once tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(FormatUtils.getNotificationIcon())
                        .setContentTitle(n.getTitle())
                        .setContentText(n.getMessage())
                        .setSound(soundUri)
                        .setVibrate(new long[]{500, 100, 500, 100})
                        .setLights(Color.WHITE, 3000, 3000)
                        .setAutoCancel(true);
        // intent opened when the notification is tapped
        Intent resultIntent = n.getContentIntent(context);
        if (resultIntent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and
            // replaces its extras, so a tap delivers the latest notification's data.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);
        }
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications sharing an id replace one another rather than stacking.
        mNotifyMgr.notify(n.getNotificationId(), mBuilder.build());
    }
}
