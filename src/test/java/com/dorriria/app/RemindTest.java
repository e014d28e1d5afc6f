/*
 * Drives the reminder plugin as the web layer would, then checks what Android ends up holding: the
 * permission state, the notification channel, the reminder list saved in preferences, the armed
 * alarms and the shown notifications. Each test starts from a freshly launched MainActivity. An
 * alarm is fired by sending its PendingIntent and idling the main looper, which runs
 * ReminderReceiver on that thread.
 */
package com.dorriria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemindTest {

    /**
     * The whole-day step by which ReminderReceiver moves a fired reminder on; expected times are
     * built from it.
     */
    private static final long DAY = AlarmManager.INTERVAL_DAY;

    private WebLayer web;
    private NotificationManager notifications;
    private AlarmManager alarms;

    @Before
    public void launch() {
        web = new WebLayer(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        notifications = web.activity.getSystemService(NotificationManager.class);
        alarms = web.activity.getSystemService(AlarmManager.class);
    }

    /**
     * Builds one reminder in loose JSON, with unquoted keys and single quotes. The title is pasted
     * in raw, and the body comes from the id, so reminder 7 has body 'body 7'.
     */
    private String reminder(int id, String title, long at) {
        return "{id: " + id + ", title: '" + title + "', body: 'body " + id + "', at: " + at + "}";
    }

    private JSONArray list() throws Exception {
        // Reads the same 'list' entry that ReminderReceiver rewrites; the '[]' default makes a
        // list that was never saved read as empty.
        return new JSONArray(VfRemindPlugin.prefs(web.activity).getString("list", "[]"));
    }

    private List<ScheduledAlarm> armed() {
        // Only alarms still scheduled in the shadow AlarmManager, so a cancelled or replaced alarm
        // drops out.
        return shadowOf(alarms).getScheduledAlarms();
    }

    @Test
    public void permissionIsPromptThenAnsweredOnTheSameCall() throws Exception {
        assertEquals("prompt", web.call("VfRemind", "checkPermissions", "{}").data.getString("display"));
        // The reply stays pending, with ok null, until answer() plays the dialog; the same Reply
        // object is then filled in.
        WebLayer.Reply refused = web.call("VfRemind", "requestPermissions", "{}");
        assertNull(refused.ok);
        web.answer(false);
        assertEquals("denied", refused.data.getString("display"));
        assertEquals("denied", web.call("VfRemind", "checkPermissions", "{}").data.getString("display"));

        WebLayer.Reply granted = web.call("VfRemind", "requestPermissions", "{}");
        web.answer(true);
        assertEquals("granted", granted.data.getString("display"));
    }

    @Test
    public void setChannelNamesTheNewChannelAndCarriesOverAMutedOldOne() throws Exception {
        // An existing muted channel under the old id; the new channel must keep IMPORTANCE_NONE,
        // and the old one must be gone.
        notifications.createNotificationChannel(
                new NotificationChannel("vf-daily", "old", NotificationManager.IMPORTANCE_NONE));
        assertTrue(web.call("VfRemind", "setChannel", "{name: 'Tägliche Übung'}").ok);
        NotificationChannel channel = notifications.getNotificationChannel("vf-daily-2");
        assertEquals("Tägliche Übung", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_NONE, channel.getImportance());
        assertNull(notifications.getNotificationChannel("vf-daily"));
    }

    @Test
    public void scheduleSavesReplacesAndArmsOnlyFutureReminders() throws Exception {
        long now = System.currentTimeMillis();
        web.call("VfRemind", "schedule", "{notifications: [" + reminder(1, "first", now + DAY) + ", "
                + reminder(2, "past", now - DAY) + "]}");
        // Scheduling id 1 again replaces its entry instead of adding one. The list stays at two
        // with the new entry last, and only its later alarm is armed. Reminder 2, a day in the
        // past, is saved but never armed.
        web.call("VfRemind", "schedule", "{notifications: [" + reminder(1, "again", now + 2 * DAY) + "]}");
        JSONArray saved = list();
        assertEquals(2, saved.length());
        assertEquals("again", saved.getJSONObject(1).getString("title"));
        assertEquals(1, armed().size());
        assertEquals(now + 2 * DAY, armed().get(0).triggerAtTime);

        // A batch with one malformed entry is rejected as a whole: the saved list is unchanged, so
        // the valid reminder 3 is not kept either.
        WebLayer.Reply bad = web.call("VfRemind", "schedule", "{notifications: ["
                + reminder(3, "fine", now + DAY) + ", {id: 'x', at: 5}]}");
        assertFalse(bad.ok);
        assertTrue(bad.data.getString("message").startsWith("bad reminder: "));
        assertEquals(saved.toString(), list().toString());
        assertFalse(web.call("VfRemind", "schedule", "{notifications: [{id: 4}]}").ok);
    }

    @Test
    public void firedReminderIsShownAndArmedADayLater() throws Exception {
        // The reminder is due 100 ms ahead and fired after a 200 ms sleep, so its time is already
        // past when the receiver runs. The receiver's loop adds exactly one DAY, making at + DAY,
        // which is later than now, and stops.
        long at = System.currentTimeMillis() + 100;
        web.call("VfRemind", "schedule", "{notifications: [" + reminder(7, "Practice", at) + "]}");
        Thread.sleep(200);
        armed().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = shadowOf(notifications).getNotification(7);
        assertEquals("vf-daily-2", shown.getChannelId());
        assertEquals("Practice", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("body 7", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(at + DAY, list().getJSONObject(0).getLong("at"));
        assertEquals(at + DAY, armed().get(0).triggerAtTime);
    }

    @Test
    public void cancelDropsTheAlarmTheNotificationAndTheEntryForGood() throws Exception {
        long at = System.currentTimeMillis() + 100;
        web.call("VfRemind", "schedule", "{notifications: [" + reminder(1, "one", at) + ", "
                + reminder(2, "two", at + DAY) + "]}");
        // Kept before firing, so the same alarm can be sent again after the cancel.
        PendingIntent first = armed().get(0).operation;
        Thread.sleep(200);
        first.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());

        assertTrue(web.call("VfRemind", "cancel", "{ids: [1]}").ok);
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(1, armed().size());
        // The one alarm left is reminder 2's, due at at + DAY, not a re-armed reminder 1.
        assertEquals(at + DAY, armed().get(0).triggerAtTime);
        assertEquals(1, list().length());
        assertEquals(2, list().getJSONObject(0).getInt("id"));

        // Firing the cancelled reminder's old alarm finds no saved entry for id 1, so nothing is
        // armed again.
        first.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, armed().size());
    }
}
