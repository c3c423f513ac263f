/*
 * Turns alarm broadcasts into high-priority notifications and also posts direct ping
 * notifications, all on one channel that ensureChannel registers before each post. onReceive first
 * hands device boot off to ReminderStore.rescheduleBells. It then reads the job extras and drops
 * due and start alarms. For bell alarms it checks and clears the ReminderStore entry, so each bell
 * notifies at most once after a sync. A bell's notification id is hashed from its "bell-" prefixed
 * id, the same value ReminderStore.cancelOne cancels, and tapping any notification opens
 * MainActivity.
 */
package lv.renridex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Приём событий напоминаний:
 *  1) kind=due / kind=start — уведомление не показывается.
 *  2) Колокольчик (kind=bell, extras id/name/work/address/at) — уведомление, пока запись активна.
 *  3) BOOT_COMPLETED — перепланирование сохранённых колокольчиков после перезагрузки.
 * Уведомления идут в канал с IMPORTANCE_HIGH.
 */
public class ReminderReceiver extends BroadcastReceiver {
    /**
     * Channel id shared by onReceive, ping and ensureChannel; a builder given any other id would
     * post outside this channel.
     */
    public static final String CHANNEL = "renridex_jobs";

    /**
     * Called before every post; registering an id that already exists does not create a second
     * channel.
     */
    public static void ensureChannel(Context ctx) {
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, "Заявки", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Напоминание за 3 часа до выезда");
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        // ── BOOT ──
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Alarms registered with AlarmManager do not survive a reboot, so bells are
            // re-registered from the saved map, and no notification is built for this broadcast.
            ReminderStore.rescheduleBells(context);
            return;
        }

        ensureChannel(context);

        String name = intent.getStringExtra("name");
        String work = intent.getStringExtra("work");
        String address = intent.getStringExtra("address");
        // at is the trip time in epoch millis; a missing extra gives 0, which leaves time empty so
        // the text starts with the address.
        long at = intent.getLongExtra("at", 0L);
        String time = "";
        if (at > 0) {
            // Formats in the device's default time zone, so the same instant can show a different
            // hour on another device.
            time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(at));
        }

        String kind = intent.getStringExtra("kind");
        // Start alarms set by ReminderStore.scheduleAll still wake the receiver and end here
        // without a notification.
        if ("due".equals(kind) || "start".equals(kind)) {
            // для due/start уведомление не показывается
            return;
        } else if ("bell".equals(kind)) {
            // АНТИ-ДУБЛИ: показываем только пока запись ещё в store.
            // Взяли/завершили в офисе → запись удалена → запоздалый колокол молчит.
            String rid = intent.getStringExtra("id");
            // scheduleOne sends ids as "bell-<id>" while the bell map is keyed by the bare id, so
            // "bell-42" becomes "42" before the lookup.
            if (rid != null && rid.startsWith("bell-")) rid = rid.substring(5);
            if (rid == null || !ReminderStore.isActive(context, rid)) return;
            // Removing the entry before posting means a repeat delivery of the same bell fails
            // isActive once a sync has run, so it stays silent.
            ReminderStore.forget(context, rid);
        }

        String title;
        // Any kind other than bell, including a missing kind, reaches here and gets the
        // three-hours title.
        if ("bell".equals(kind)) {
            title = "Напоминание";
        } else {
            title = "Через 3 часа выезд";
        }
        if (name != null && !name.isEmpty()) {
            title = ("bell".equals(kind) ? "Напоминание · " : "Через 3 часа · ") + name;
        }
        // Joins the non-empty parts with " · " and no leading separator, e.g. time 14:30, empty
        // address and work W give "14:30 · W".
        StringBuilder text = new StringBuilder();
        if (!time.isEmpty()) text.append(time);
        if (address != null && !address.isEmpty()) {
            if (text.length() > 0) text.append(" · ");
            text.append(address);
        }
        if (work != null && !work.isEmpty()) {
            if (text.length() > 0) text.append(" · ");
            text.append(work);
        }

        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1 keeps this content intent distinct from ping's (code 9);
        // FLAG_UPDATE_CURRENT refreshes an existing one instead of creating another.
        PendingIntent pi = PendingIntent.getActivity(context, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_podelam)
                .setContentTitle(title)
                .setContentText(text.toString())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text.toString()))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        try {
            // Hashes the raw id extra, prefix included, matching the id cancelOne cancels; a
            // missing id hashes the string "null", and a SecurityException, as when notification
            // permission is not granted, drops the notification silently.
            NotificationManagerCompat.from(context).notify(
                    Math.abs(("" + intent.getStringExtra("id")).hashCode()),
                    b.build());
        } catch (SecurityException ignored) {}
    }

    // Мгновенное уведомление. Повтор с тем же id перезаписывает прежнее уведомление.
    public static void ping(Context ctx, String id, String title, String text) {
        ensureChannel(ctx);
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, 9, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_podelam)
                .setContentTitle(title == null || title.isEmpty() ? "Наряд" : title)
                .setContentText(text == null ? "" : text)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setOnlyAlertOnce(true)   // обновление «живого» не пиликает
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        // With a null id the key comes from title plus text, so an identical message replaces
        // itself while different messages stack.
        int nid = Math.abs((id == null ? title + text : id).hashCode());
        try {
            NotificationManagerCompat.from(ctx).notify(nid, b.build());
        } catch (SecurityException ignored) {}
    }

    public static void ping(Context ctx, String title, String text) {
        // Uses title+text as the id, so identical pings replace one another; a null part appears
        // as "null" in the key.
        ping(ctx, title + text, title, text);
    }
}
