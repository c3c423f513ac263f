/*
 * Runs as a foreground service that reads the site's /api/jobs every twenty seconds, using the
 * WebView's cookies, and keeps a per-session set of ids for jobs whose status is assigned. start
 * asks the system for a foreground start. onStartCommand posts the ongoing notification and then
 * starts a loop on a main-looper Handler; each tick runs poll on a new thread and schedules the
 * next tick only when poll returns. Between polls, all state lives in the watch SharedPreferences:
 * the session cookie string, a primed flag and the seen id set.
 */
package lv.renridex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Фоновый опрос /api/jobs в foreground-сервисе: запоминает назначенные
 * заявки текущей сессии.
 */
public class JobWatchService extends Service {

    public static final String CH = "renridex_watch";
    /**
     * This is the delay after a poll ends, not a fixed rate, so a slow poll lengthens the whole
     * cycle.
     */
    private static final long PERIOD = 20_000L;

    /**
     * The Handler serves only as a timer on the main looper; the network work runs on the thread
     * each tick spawns.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stops a second loop from starting when onStartCommand runs again for a service already
     * running; onDestroy clears it.
     */
    private boolean loopOn;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // poll does blocking network I/O, so it runs off the main thread, and since the next
            // tick is posted after poll, this loop never overlaps its own polls; the main thread
            // posts it only while the loop is on, so a poll that outlives onDestroy ends it.
            new Thread(() -> {
                poll();
                handler.post(() -> { if (loopOn) handler.postDelayed(tick, PERIOD); });
            }).start();
        }
    };

    public static void start(Context ctx) {
        Intent i = new Intent(ctx, JobWatchService.class);
        // A foreground start obliges the service to call startForeground soon afterwards, which
        // onStartCommand does before anything else.
        ctx.startForegroundService(i);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // foreground-нотификацию поднимаем первым же действием, до запуска опроса.
        ReminderReceiver.ensureChannel(this);
        // The CH channel must exist before a notification built on it is posted.
        ensureWatchChannel();
        Intent open = new Intent(this, MainActivity.class);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent on every start
        // command.
        PendingIntent pi = PendingIntent.getActivity(this, 11, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new NotificationCompat.Builder(this, CH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Наряд")
                .setContentText("Слежу за новыми заявками")
                .setContentIntent(pi)
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
        startForeground(1101, n);
        if (!loopOn) { loopOn = true; handler.post(tick); }
        return START_STICKY; // система поднимет сервис обратно, если убьёт
    }

    private void poll() {
        try {
            String site = getString(R.string.site_url);
            String cookie = CookieManager.getInstance().getCookie(site);
            // With no renridex_session cookie, nothing is fetched and the stored baseline stays as
            // it is.
            if (cookie == null || !cookie.contains("renridex_session")) return; // не вошли — нечего следить
            HttpURLConnection c = (HttpURLConnection)
                    new URL(site + "/api/jobs").openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            c.setRequestProperty("Cookie", cookie);
            c.setRequestProperty("Accept", "application/json");
            StringBuilder sb = new StringBuilder(); String line;
            try {
                // Any status other than 200 skips this round without touching stored state.
                if (c.getResponseCode() != 200) return;
                try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
                    while ((line = br.readLine()) != null) sb.append(line);
                }
            } finally { c.disconnect(); }
            // The body is expected to be an object with a jobs array; if jobs is missing or not an
            // array, state is left unchanged.
            JSONArray jobs = new JSONObject(sb.toString()).optJSONArray("jobs");
            if (jobs == null) return;

            SharedPreferences sp = getSharedPreferences("watch", MODE_PRIVATE);
            // Сессия могла смениться (вышли и вошли другим аккаунтом) — сбрасываем baseline,
            // иначе заявки, которые были ещё до входа, считались бы «новыми».
            boolean sameSid = cookie.equals(sp.getString("sid", ""));
            // primed counts only for the same session, so the first poll of a new session just
            // records ids.
            boolean primed = sameSid && sp.getBoolean("primed", false);
            if (!sameSid) {
                // apply updates the in-memory preferences at once, so the read below already sees
                // seen removed.
                sp.edit().putString("sid", cookie).putBoolean("primed", false).remove("seen").apply();
            }
            // Copied because the set returned by getStringSet must not be modified in place.
            Set<String> seen = new HashSet<>(sp.getStringSet("seen", new HashSet<>()));
            Set<String> live = new HashSet<>();

            for (int i = 0; i < jobs.length(); i++) {
                JSONObject j = jobs.getJSONObject(i);
                // Следим только за заявками со статусом «assigned».
                if (!"assigned".equals(j.optString("status", ""))) continue;
                String id = j.optString("id", "");
                if (id.isEmpty()) continue;
                live.add(id);
                // Example: the first poll of a session sees assigned ids A and B while primed is
                // false, so both only go into seen; a later poll returning A, B and C enters this
                // branch for C alone.
                if (primed && !seen.contains(id)) {
                    ReminderReceiver.ping(this, "job-" + id, j.optString("clientName", "Клиент"),
                            j.optString("work", "Назначена вам"));
                }
                seen.add(id);
            }
            // Исчезнувшие из списка заявки из памяти убираем — при повторном
            // появлении с тем же id они снова будут считаться новыми.
            seen.retainAll(live);
            // primed becomes true after every successfully parsed list, so detection starts from
            // the second poll of a session.
            sp.edit().putStringSet("seen", seen).putBoolean("primed", true).apply();
        } catch (Exception ignored) {
            // сеть/таймаут — тихо подождём следующий тик
        }
    }

    /**
     * Runs on every start command; creating a channel whose id already exists does not add a
     * second one, so repeated calls are harmless.
     */
    private void ensureWatchChannel() {
        NotificationChannel ch = new NotificationChannel(CH, "Фон",
                NotificationManager.IMPORTANCE_MIN);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    @Override public void onDestroy() {
        // Drops any tick already queued on the handler.
        loopOn = false; handler.removeCallbacksAndMessages(null); super.onDestroy();
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
