/*
 * Receives the alarm that VfRemindPlugin.arm() set for a reminder. It posts the reminder as a
 * notification on the reminders' channel under the reminder's id, tapping which opens the app, and,
 * the reminders being daily, moves the saved entry on by whole days and arms it again. A reminder
 * that is no longer saved was cancelled and is not armed again.
 */
package com.dorriria.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        int id = intent.getIntExtra("id", 0);
        VfRemindPlugin.makeChannel(ctx);
        PendingIntent open = PendingIntent.getActivity(ctx, id, new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder note = new NotificationCompat.Builder(ctx, VfRemindPlugin.CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_remind)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("body"))
                .setContentIntent(open)
                .setAutoCancel(true);
        NotificationManagerCompat.from(ctx).notify(id, note.build());

        JSONArray saved = VfRemindPlugin.saved(ctx);
        for (int i = 0; i < saved.length(); i++) {
            JSONObject n = saved.optJSONObject(i);
            if (n == null || n.optInt("id") != id) continue;
            long at = n.optLong("at");
            while (at <= System.currentTimeMillis()) at += AlarmManager.INTERVAL_DAY;
            try {
                n.put("at", at);
            } catch (JSONException ex) {
                continue;
            }
            VfRemindPlugin.prefs(ctx).edit().putString("list", saved.toString()).apply();
            VfRemindPlugin.arm(ctx, n);
        }
    }
}
