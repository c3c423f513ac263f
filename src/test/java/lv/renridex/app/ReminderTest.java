/*
 * Tests the reminder ("bell") path. Bridge.scheduleReminder and reconcileReminders keep bells as
 * JSON under "map" in the "renridex_bells" preferences and set one AlarmManager alarm per future
 * bell. ReminderReceiver turns a fired bell into a notification and removes it from the map.
 * ReminderStore reschedules bells after boot and, in cleanupOnce, wipes the stored state. The
 * helpers read alarms and notifications from Robolectric's shadows, so each assertion sees what
 * the system services hold.
 */
package lv.renridex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.time.Instant;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    static String in(long ms) {
        // Turns an offset from now into an ISO-8601 instant string; for example, -60_000 gives a
        // time one minute in the past.
        return Instant.ofEpochMilli(System.currentTimeMillis() + ms).toString();
    }

    static List<ScheduledAlarm> alarms(Context c) {
        return shadowOf(c.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    static Intent alarmIntent(ScheduledAlarm a) {
        // The alarm's PendingIntent keeps the Intent it was built from, so reading it back shows
        // the extras ReminderReceiver will get.
        return shadowOf(a.operation).getSavedIntent();
    }

    static List<Notification> shown(Context c) {
        return shadowOf(c.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    static SharedPreferences bells(Context c) {
        return c.getSharedPreferences("renridex_bells", Context.MODE_PRIVATE);
    }

    @Test
    public void bellIsScheduledRingsOnceAndIsCancelled() throws Exception {
        MainActivity a = MainActivityTest.launch();
        MainActivity.Bridge bridge = a.new Bridge();
        // Of these three calls, only the first has a parseable future time. The past time and the
        // text that is not a date must set no alarm, which is why exactly one alarm is expected.
        bridge.scheduleReminder("42", in(3_600_000), "Иванов", "Замена крана", "Рига");
        bridge.scheduleReminder("43", in(-60_000), "Прошлый", "", "");
        bridge.scheduleReminder("44", "не дата", "Кривой", "", "");
        assertEquals(1, alarms(a).size());
        Intent bell = alarmIntent(alarms(a).get(0));
        // The alarm id is the job id with a "bell-" prefix, so job 42 becomes "bell-42".
        assertEquals("bell-42", bell.getStringExtra("id"));
        assertEquals("bell", bell.getStringExtra("kind"));
        assertEquals(ReminderReceiver.class.getName(), bell.getComponent().getClassName());

        // Calling onReceive with the saved intent simulates the alarm going off.
        new ReminderReceiver().onReceive(a, bell);
        Notification n = shown(a).get(0);
        assertEquals("Напоминание · Иванов", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Only the ending is checked: the address, then the job title, joined by " · ". Whatever
        // text comes before them is not asserted.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(" · Рига · Замена крана"));
        assertEquals(ReminderReceiver.CHANNEL, n.getChannelId());
        // Ringing removes the bell from the stored map, which is why the repeat delivery below
        // posts no second notification.
        assertFalse(new JSONObject(bells(a).getString("map", "{}")).has("42"));
        new ReminderReceiver().onReceive(a, bell);   // a late repeat stays silent
        assertEquals(1, shown(a).size());

        // Cancelling must remove both the alarm with id "bell-7" and the map entry for job 7.
        bridge.scheduleReminder("7", in(7_200_000), "Петров", "", "");
        bridge.cancelReminder("7");
        assertTrue(alarms(a).stream().noneMatch(x -> "bell-7".equals(alarmIntent(x).getStringExtra("id"))));
        assertFalse(new JSONObject(bells(a).getString("map", "{}")).has("7"));
    }

    @Test
    public void reconcileDropsMissingBellsCancelsPastOnesAndReschedulesTheRest() throws Exception {
        MainActivity a = MainActivityTest.launch();
        MainActivity.Bridge bridge = a.new Bridge();
        bridge.scheduleReminder("1", in(3_600_000), "Один", "", "");
        bridge.scheduleReminder("2", in(3_600_000), "Два", "", "");
        // The page's list replaces what is stored. Bell 1 is absent from the list, so it is
        // dropped. Bell 3 is already past, so it is not kept. Bell 2 takes its new time and bell 4
        // is added, which leaves two alarms and sets the "reconciled" flag.
        bridge.reconcileReminders("[{\"id\":\"2\",\"at\":\"" + in(7_200_000) + "\",\"name\":\"Два\"},"
                + "{\"id\":\"3\",\"at\":\"" + in(-1000) + "\"},{\"id\":\"4\",\"at\":\"" + in(60_000) + "\"}]");
        JSONObject map = new JSONObject(bells(a).getString("map", "{}"));
        assertFalse(map.has("1"));
        assertFalse(map.has("3"));
        assertTrue(map.has("2"));
        assertTrue(map.has("4"));
        assertTrue(bells(a).getBoolean("reconciled", false));
        assertEquals(2, alarms(a).size());

        Intent one = new Intent(a, ReminderReceiver.class).putExtra("id", "bell-1").putExtra("kind", "bell");
        // A bell-1 alarm that fires after reconcile has dropped the bell must post nothing,
        // because the bell is no longer in the map.
        new ReminderReceiver().onReceive(a, one);
        assertTrue(shown(a).isEmpty());
    }

    @Test
    public void dueAndStartAlarmsPostNothing() {
        Context c = MainActivityTest.launch();
        for (String kind : new String[]{"due", "start"}) {
            // Alarms of kind "due" and "start" reach the receiver but post nothing; only kind
            // "bell" notifies.
            new ReminderReceiver().onReceive(c, new Intent("lv.renridex.app.REMIND")
                    .putExtra("id", "9").putExtra("kind", kind).putExtra("name", "X"));
        }
        assertTrue(shown(c).isEmpty());
    }

    @Test
    public void bootReschedulesSavedFutureBells() {
        MainActivity a = MainActivityTest.launch();
        a.new Bridge().scheduleReminder("5", in(3_600_000), "Пять", "", "");
        // Cancelling through AlarmManager empties the alarm list while the stored map still holds
        // bell 5.
        a.getSystemService(AlarmManager.class).cancel(alarms(a).get(0).operation);   // a reboot drops alarms
        assertTrue(alarms(a).isEmpty());
        // BOOT_COMPLETED reschedules the future bells from the stored map without posting any
        // notification.
        new ReminderReceiver().onReceive(a, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("bell-5", alarmIntent(alarms(a).get(0)).getStringExtra("id"));
        assertTrue(shown(a).isEmpty());
    }

    @Test
    public void cleanupRunsOnceAndWipesJobAlarmsNotificationsAndWebCache() throws Exception {
        Context c = org.robolectric.RuntimeEnvironment.getApplication();
        // saveAndSchedule takes the same JSON list shape as reconcileReminders and schedules the
        // one future entry.
        ReminderStore.saveAndSchedule(c, "[{\"id\":\"j1\",\"at\":\"" + in(86_400_000) + "\"}]");
        assertEquals(1, alarms(c).size());
        ReminderReceiver.ping(c, "Наряд", "текст");
        java.io.File web = new java.io.File(c.getFilesDir(), "web/assets");
        assertTrue(web.mkdirs());
        // cleanupOnce cancels the alarm, resets the stored list to "[]", removes posted
        // notifications and deletes the "web" folder under the files dir.
        ReminderStore.cleanupOnce(c);
        assertTrue(alarms(c).isEmpty());
        assertEquals("[]", ReminderStore.load(c));
        assertTrue(shown(c).isEmpty());
        assertFalse(web.getParentFile().exists());

        ReminderStore.saveAndSchedule(c, "[{\"id\":\"j2\",\"at\":\"" + in(86_400_000) + "\"}]");
        // The second call leaves the newly saved j2 alarm in place, so the cleanup runs only once.
        ReminderStore.cleanupOnce(c);
        assertEquals(1, alarms(c).size());
    }
}
