/*
 * Keeps two persisted reminder sources and turns them into AlarmManager broadcasts for
 * ReminderReceiver. A JSON job list in one preferences file drives one alarm per job, set LEAD_MS
 * before the trip. A bell map in a second file, keyed by job id, drives alarms at the exact time
 * and is also the live set the receiver checks before notifying. reconcile syncs the map to a
 * given list and turns that check on, rescheduleBells rebuilds alarms after boot, and cleanupOnce
 * wipes job alarms, notifications and cached files once. Job and bell alarms hash the id without
 * and with a "bell-" prefix, so a job and a bell sharing an id do not replace each other.
 */
package lv.renridex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Хранилище заявок для напоминаний.
 *  1) AlarmManager-alarm'ы за LEAD_MS (3 часа) до выезда по сохранённому списку заявок.
 *  2) Колокольчики — {id → {at, name, work, address}} в SharedPreferences.
 *  3) Планирование через setAndAllowWhileIdle.
 *  4) BOOT_COMPLETED → rescheduleBells.
 */
public class ReminderStore {
    private static final String PREF = "renridex_reminders";
    private static final String KEY = "jobs";
    private static final String BELLS = "renridex_bells";
    /**
     * Three hours in millis: 3 × 60 × 60 × 1000 = 10,800,000.
     */
    public static final long LEAD_MS = 3L * 60 * 60 * 1000;

    /** Сохранить список и перепланировать все alarm'ы. */
    public static void saveAndSchedule(Context ctx, String json) {
        SharedPreferences p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously but updates the in-memory value at once, so the load
        // inside scheduleAll already sees the new list.
        p.edit().putString(KEY, json).apply();
        scheduleAll(ctx);
    }

    public static String load(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Falls back to "[]" when nothing is saved, so callers parse an empty array rather than
        // failing.
        return p.getString(KEY, "[]");
    }

    /** Перепланировать все alarm'ы «за 3 часа» по сохранённому списку. */
    public static void scheduleAll(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long now = System.currentTimeMillis();
        try {
            JSONArray arr = new JSONArray(load(ctx));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // A job without an id falls back to job<index>, so its request code changes if the
                // list order changes.
                String id = o.optString("id", "job" + i);
                String at = o.optString("at", "");
                long t = parseIso(at);
                // Missing or unparseable times come back as 0 and the job is skipped.
                if (t <= 0) continue;
                long trigger = t - LEAD_MS;
                // The same id yields the same request code on every run, so rescheduling replaces
                // the earlier alarm instead of adding one; the mask keeps the code non-negative
                // even when Math.abs returns Integer.MIN_VALUE.
                int code = Math.abs(id.hashCode()) & 0x7fffffff;
                Intent intent = new Intent(ctx, ReminderReceiver.class);
                intent.setAction("lv.renridex.app.REMIND");
                intent.putExtra("id", id);
                intent.putExtra("name", o.optString("name", ""));
                intent.putExtra("work", o.optString("work", ""));
                intent.putExtra("address", o.optString("address", ""));
                intent.putExtra("kind", o.optString("kind", "start"));
                intent.putExtra("at", t);
                PendingIntent pi = PendingIntent.getBroadcast(ctx, code, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // kind=due не планируется; колокольчик (kind=bell) ставится отдельно через scheduleOne.
                String kind = o.optString("kind", "start");
                if (!"due".equals(kind) && !"bell".equals(kind)) {
                    // A trip less than three hours away has its pending alarm cancelled rather
                    // than fired late, e.g. a trip in two hours gives a trigger one hour in the
                    // past.
                    if (trigger <= now) {
                        am.cancel(pi);
                        continue;
                    }
                    // setAndAllowWhileIdle may fire while the device is idle but is not exact, so
                    // the reminder can arrive somewhat late.
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
                }
            }
        } catch (Exception ignored) {}
    }

    /** Назначить колокольчик на время. Тот же id — старый заменится. atMs<=сейчас → пропуск. */
    public static void scheduleOne(Context ctx, String id, long atMs, String name, String work, String address) {
        // Past or present times return before anything is stored, so no stale entry reaches the
        // map.
        if (atMs <= System.currentTimeMillis()) return;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Prefixing "bell-" keeps this request code apart from the job alarm with the same id in
        // scheduleAll.
        int code = Math.abs(("bell-" + id).hashCode()) & 0x7fffffff;
        Intent intent = new Intent(ctx, ReminderReceiver.class);
        intent.setAction("lv.renridex.app.REMIND");
        intent.putExtra("id", "bell-" + id);
        intent.putExtra("name", name == null ? "" : name);
        intent.putExtra("work", work == null ? "" : work);
        intent.putExtra("address", address == null ? "" : address);
        intent.putExtra("kind", "bell");
        intent.putExtra("at", atMs);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // The map entry is what rescheduleBells and the receiver's isActive check read; a
            // failed write is ignored and the alarm is still set.
            JSONObject m = bells(ctx);
            JSONObject o = new JSONObject();
            o.put("at", atMs);
            o.put("name", name == null ? "" : name);
            o.put("work", work == null ? "" : work);
            o.put("address", address == null ? "" : address);
            // put on an existing id overwrites its entry, just as FLAG_UPDATE_CURRENT replaces the
            // pending alarm.
            m.put(id, o);
            saveBells(ctx, m);
        } catch (Exception ignored) {}
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi);
    }

    /** Отменить колокольчик + гасит висящее уведомление. */
    public static void cancelOne(Context ctx, String id) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        int code = Math.abs(("bell-" + id).hashCode()) & 0x7fffffff;
        Intent intent = new Intent(ctx, ReminderReceiver.class);
        intent.setAction("lv.renridex.app.REMIND");
        // No extras are needed because PendingIntent matching ignores extras; component, action
        // and request code are enough to find the alarm scheduleOne set.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
        pi.cancel();
        forget(ctx, id);
        // Заодно убираем висящее уведомление из шторки (если оно звонило).
        try {
            android.app.NotificationManager nm =
                    (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Same value as the id ReminderReceiver posts for the extra "bell-<id>".
            if (nm != null) nm.cancel(Math.abs(("bell-" + id).hashCode()));
        } catch (Exception ignored) {}
    }

    /** Настройки колокольчиков: "map" = JSONObject {id → {at,...}} активных колокольчиков. */
    private static SharedPreferences bp(Context ctx) {
        return ctx.getSharedPreferences(BELLS, Context.MODE_PRIVATE);
    }
    private static JSONObject bells(Context ctx) {
        // A corrupt stored map reads as empty instead of throwing.
        try { return new JSONObject(bp(ctx).getString("map", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }
    private static void saveBells(Context ctx, JSONObject m) {
        bp(ctx).edit().putString("map", m.toString()).apply();
    }

    /** Запись ещё жива в колокольчиках? (гейт от запоздалых срабатываний) */
    public static boolean isActive(Context ctx, String id) {
        // Until reconcile has finished once, every bell passes, since the map may not reflect the
        // synced list yet; afterwards only ids present in the map notify.
        if (!bp(ctx).getBoolean("reconciled", false)) return true; // синка ещё не было — не блокируем
        return bells(ctx).has(id);
    }

    /**
     * Сверка колокольчиков с переданным списком.
     * Убираем колокола заявок, которых нет в списке, и перепланируем актуальные;
     * прошедшие по времени отменяются.
     */
    public static synchronized void reconcile(Context ctx, String json) {
        try {
            JSONArray arr = new JSONArray(json == null ? "[]" : json);
            JSONObject old = bells(ctx);
            java.util.HashSet<String> keep = new java.util.HashSet<>();
            // An element without an id adds "" to keep, which protects no real bell.
            for (int i = 0; i < arr.length(); i++) keep.add(arr.getJSONObject(i).optString("id"));
            java.util.Iterator<String> it = old.keys();
            java.util.ArrayList<String> drop = new java.util.ArrayList<>();
            while (it.hasNext()) { String k = it.next(); if (!keep.contains(k)) drop.add(k); }
            // Bells whose ids are missing from the list lose their alarm, map entry and any shown
            // notification.
            for (String k : drop) cancelOne(ctx, k); // убрать фантомы
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                long at = parseIso(o.optString("at", ""));
                // Past or unparseable times (parsed as 0) are cancelled; future ones go through
                // scheduleOne, which replaces any existing alarm and entry for that id.
                if (at <= System.currentTimeMillis()) cancelOne(ctx, o.optString("id"));
                else scheduleOne(ctx, o.optString("id"), at, o.optString("name"), o.optString("work"), o.optString("address"));
            }
            // Set only after the whole list is processed; an exception earlier leaves isActive
            // letting every bell through.
            bp(ctx).edit().putBoolean("reconciled", true).apply();
        } catch (Exception ignored) {}
    }

    /** BOOT_COMPLETED → пересоздаём колокольчики из BELLS-пула. */
    public static void rescheduleBells(Context ctx) {
        // Only the stored map is read, so a bell comes back after reboot only if scheduleOne saved
        // it.
        JSONObject m = bells(ctx);
        java.util.Iterator<String> it = m.keys();
        java.util.ArrayList<String> ids = new java.util.ArrayList<>();
        while (it.hasNext()) ids.add(it.next());
        for (String id : ids) {
            JSONObject o = m.optJSONObject(id);
            if (o == null) continue;
            long at = o.optLong("at", 0L);
            // Past entries are dropped from the stored map; each future one goes back through
            // scheduleOne, which re-registers its alarm and rewrites its entry.
            if (at <= System.currentTimeMillis()) { forget(ctx, id); continue; }
            scheduleOne(ctx, id, at, o.optString("name"), o.optString("work"), o.optString("address"));
        }
    }

    /** Убрать запись из «колокольчиков». */
    public static void forget(Context ctx, String id) {
        // Read-modify-write of the whole map; removing an absent id just saves the map unchanged.
        JSONObject m = bells(ctx);
        m.remove(id);
        saveBells(ctx, m);
    }

    /**
     * Одноразовая очистка: отменяет alarm'ы сохранённых заявок, очищает их список,
     * убирает все уведомления и стирает каталог web/.
     * Помечено в SharedPreferences 'cleanup15' — повторно не сработает.
     */
    public static void cleanupOnce(Context ctx) {
        SharedPreferences p = bp(ctx);
        // The flag lives in the bell preferences beside map and reconciled, so it survives calls
        // to saveAndSchedule.
        if (p.getBoolean("cleanup15", false)) return;
        // 1) отменить ВСЕ alarm'ы (по сохранённому списку заявок)
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            JSONArray arr = new JSONArray(load(ctx));
            for (int i = 0; i < arr.length(); i++) {
                String id = arr.getJSONObject(i).optString("id", "job" + i);
                // Uses the same request-code formula as scheduleAll so each job's alarm is matched
                // and cancelled.
                int code = Math.abs(id.hashCode()) & 0x7fffffff;
                Intent intent = new Intent(ctx, ReminderReceiver.class);
                intent.setAction("lv.renridex.app.REMIND");
                PendingIntent pi = PendingIntent.getBroadcast(ctx, code, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                if (am != null) am.cancel(pi);
                pi.cancel();
            }
            // Emptying the job list leaves later scheduleAll calls nothing to schedule until
            // saveAndSchedule stores a new list.
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, "[]").apply();
        } catch (Exception ignored) {}
        // 2) убрать все уведомления
        try {
            android.app.NotificationManager nm =
                    (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancelAll();
        } catch (Exception ignored) {}
        // 3) стереть кэш данных
        try { deleteTree(new java.io.File(ctx.getFilesDir(), "web")); } catch (Exception ignored) {}
        // 4) пометка «очистка случилась» + сброс BELLS-пула
        p.edit().putBoolean("cleanup15", true).putBoolean("reconciled", true).putString("map", "{}").apply();
    }

    /**
     * Depth-first, so a directory's children go before the directory itself, since File.delete
     * cannot remove a non-empty directory; if listFiles returns null that subtree is left in
     * place.
     */
    private static void deleteTree(java.io.File f) {
        if (f.isDirectory()) {
            java.io.File[] l = f.listFiles();
            if (l != null) for (java.io.File c : l) deleteTree(c);
        }
        f.delete();
    }

    /** ISO 8601 (Instant) → millis; пусто или ошибка разбора → 0. */
    private static long parseIso(String iso) {
        // Callers read 0 as "no time": scheduleAll skips the job and reconcile treats it as past
        // and cancels the bell.
        if (iso == null || iso.isEmpty()) return 0;
        try {
            // Instant.parse expects an instant in ISO-8601 form such as one ending in Z; any parse
            // failure falls to the catch and also yields 0.
            return Instant.parse(iso).toEpochMilli();
        } catch (Exception e) {
            return 0;
        }
    }
}
