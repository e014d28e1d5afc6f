/*
 * Schedules daily practice reminders through AlarmManager and keeps them in SharedPreferences so
 * they outlive the process. schedule() and cancel() read the saved JSON array, add or drop entries
 * by id with without(), arm or cancel one PendingIntent per id, and write the whole array back
 * under "list". The static helpers need only a Context, so the prefs, the PendingIntent shape and
 * the channel setup can be used without a plugin instance. Notification permission is reported
 * under the "display" alias as "granted", "denied" or "prompt". setChannel() stores the channel
 * name that makeChannel() later reads back.
 */
package com.dorriria.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The VfRemind Capacitor plugin — Android's daily practice reminder.
 *
 * Schedules are kept in SharedPreferences under "list", alongside the armed alarms.
 */
@CapacitorPlugin(
        name = "VfRemind",
        permissions = {
                @Permission(strings = { Manifest.permission.POST_NOTIFICATIONS }, alias = "display")
        }
)
public class VfRemindPlugin extends Plugin {

    static final String PREFS = "vf_remind";
    static final String OLD_CHANNEL = "vf-daily";
    // New id: channels can only change settings by being deleted and recreated.
    static final String CHANNEL = "vf-daily-2";

    // Builds the state the web layer sees. On API 33+, a runtime permission that is not granted
    // gives "denied" or "prompt". Otherwise, including every older release where no runtime grant
    // exists, the app-level notification switch decides between "granted" and "denied".
    private String state() {
        Context ctx = getContext();
        if (Build.VERSION.SDK_INT >= 33 &&
                getPermissionState("display") != PermissionState.GRANTED) {
            return getPermissionState("display") == PermissionState.DENIED
                    ? "denied" : "prompt";
        }
        // areNotificationsEnabled() also covers the user switching notifications off in settings,
        // which a POST_NOTIFICATIONS grant alone would not.
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled()
                ? "granted" : "denied";
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("display", state());
        call.resolve(ret);
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // Below API 33 there is nothing to ask for, and an existing grant needs no prompt, so both
        // cases just report the current state.
        if (Build.VERSION.SDK_INT < 33 ||
                getPermissionState("display") == PermissionState.GRANTED) {
            checkPermissions(call);
            return;
        }
        // The user's answer comes back through answered(), which reports the new state on this
        // same call.
        requestPermissionForAlias("display", call, "answered");
    }

    @PermissionCallback
    private void answered(PluginCall call) {
        checkPermissions(call);
    }

    /** Record the user's chosen local name and (re)create the channel with it. */
    @PluginMethod
    public void setChannel(PluginCall call) {
        Context ctx = getContext();
        String name = call.getString("name", "Daily practice reminder");
        // The name is stored before makeChannel() runs because makeChannel() reads it from prefs,
        // not from the call.
        prefs(ctx).edit().putString("channel", name).apply();
        makeChannel(ctx);
        call.resolve();
    }

    /** Arm every reminder we are handed; a later entry for the same id replaces the earlier one. */
    @PluginMethod
    public void schedule(PluginCall call) {
        Context ctx = getContext();
        JSArray arr = call.getArray("notifications");
        try {
            // Starts from the stored list, so reminders not named in this call are kept.
            JSONArray saved = saved(ctx);
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject n = arr.getJSONObject(i);
                JSONObject e = new JSONObject();
                // getInt and getLong throw when id or at is missing or not numeric. The catch then
                // rejects the call, and the list is not written.
                e.put("id", n.getInt("id"));
                e.put("title", n.optString("title", "DorriRia"));
                e.put("body", n.optString("body", ""));
                e.put("at", n.getLong("at"));

                // A later schedule for an id we already hold replaces that entry rather than
                // stacking beside it.
                saved = without(saved, e.getInt("id"));
                saved.put(e);
                // arm() skips a time that is already past, but the entry is still saved.
                arm(ctx, e);
            }
            // The list is written once, after the loop. With three reminders handed in, it is
            // rebuilt three times in memory and stored once.
            prefs(ctx).edit().putString("list", saved.toString()).apply();
            call.resolve();
        } catch (Exception ex) {
            call.reject("bad reminder: " + ex.getMessage());
        }
    }

    /** Cancel the given reminders, remove any shown notification and forget them. */
    @PluginMethod
    public void cancel(PluginCall call) {
        Context ctx = getContext();
        JSArray ids = call.getArray("ids");
        try {
            JSONArray saved = saved(ctx);
            for (int i = 0; ids != null && i < ids.length(); i++) {
                int id = ids.getInt(i);
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                // Null extras still find the alarm, because PendingIntent matching compares
                // action, component and request code, not extras. pending() derives both the
                // action and the request code from the id.
                if (am != null) am.cancel(pending(ctx, id, null));
                // Also clears any shown notification whose notification id equals this reminder
                // id.
                NotificationManagerCompat.from(ctx).cancel(id);
                saved = without(saved, id);
            }
            prefs(ctx).edit().putString("list", saved.toString()).apply();
            call.resolve();
        } catch (Exception ex) {
            call.reject("cancel failed: " + ex.getMessage());
        }
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static JSONArray saved(Context ctx) {
        try {
            // Missing or unreadable data yields an empty array, so a corrupt list is replaced on
            // the next write instead of failing every call.
            return new JSONArray(prefs(ctx).getString("list", "[]"));
        } catch (Exception ex) {
            return new JSONArray();
        }
    }

    // Builds a new array holding every object whose id differs. Entries that are not objects are
    // dropped too, and an absent id leaves a copy of the input. For [{id:1},{id:2}] and id 2 it
    // returns [{id:1}].
    static JSONArray without(JSONArray from, int id) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < from.length(); i++) {
            JSONObject o = from.optJSONObject(i);
            if (o != null && o.optInt("id") != id) out.put(o);
        }
        return out;
    }

    /** The action and request code carry the id, so each reminder gets its own PendingIntent. */
    static PendingIntent pending(Context ctx, int id, JSONObject n) {
        Intent intent = new Intent(ctx, ReminderReceiver.class);
        intent.setAction("com.dorriria.app.REMIND." + id);
        intent.putExtra("id", id);
        if (n != null) {
            intent.putExtra("title", n.optString("title"));
            intent.putExtra("body", n.optString("body"));
        }
        // FLAG_UPDATE_CURRENT makes rescheduling an id refresh the title and body extras on the
        // existing PendingIntent. Mutability must be stated on API 31 and later, hence
        // FLAG_IMMUTABLE.
        return PendingIntent.getBroadcast(ctx, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void arm(Context ctx, JSONObject n) {
        long at = n.optLong("at");
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // A time at or before now is not armed, since an RTC_WAKEUP alarm in the past would fire
        // at once; an alarm still set for this id is cancelled, as this entry replaced it.
        if (at <= System.currentTimeMillis()) {
            if (am != null) am.cancel(pending(ctx, n.optInt("id"), null));
            return;
        }
        if (am == null) return;
        // Inexact by design: a daily nudge needs no exact alarm.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(ctx, n.optInt("id"), n));
    }

    /** Recreate the channel under the current name, honouring a user who muted us. */
    static void makeChannel(Context ctx) {
        // Notification channels exist only from API 26; older releases have nothing to create.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        String name = prefs(ctx).getString("channel", "Daily practice reminder");
        // A user who switched our channel off must stay off across the recreation.
        NotificationChannel old = nm.getNotificationChannel(OLD_CHANNEL);
        // Only the old channel is checked. IMPORTANCE_NONE there means the user blocked it, and
        // that choice is carried over to the new id.
        boolean muted = old != null && old.getImportance() == NotificationManager.IMPORTANCE_NONE;
        NotificationChannel ch = new NotificationChannel(CHANNEL, name,
                muted ? NotificationManager.IMPORTANCE_NONE : NotificationManager.IMPORTANCE_DEFAULT);
        ch.enableVibration(true);
        // The pattern is in milliseconds: start at once, vibrate 250, pause 150, vibrate 250.
        ch.setVibrationPattern(new long[] { 0, 250, 150, 250 });
        nm.createNotificationChannel(ch);
        // The old channel is deleted only after its importance has been read and the new channel
        // created.
        if (old != null) nm.deleteNotificationChannel(OLD_CHANNEL);
    }
}
