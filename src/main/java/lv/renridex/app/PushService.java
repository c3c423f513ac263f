/*
 * Handles Firebase Cloud Messaging data messages of type job_assigned by posting a high-importance
 * notification with its own sound that opens MainActivity with the job id. ensureChannel creates
 * the job_assigned channel once and is public so other code can call it; onMessageReceived calls
 * it before each notification. onNewToken stores the latest registration token in the push
 * preferences.
 */
package lv.renridex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Принимает data-сообщения FCM о назначенной заявке и показывает уведомление
 *  в отдельном канале «Новые заявки». */
public class PushService extends FirebaseMessagingService {

    public static final String CH = "job_assigned";

    public static void ensureChannel(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        // A channel's sound and vibration are fixed once it is created, so returning early keeps
        // the first settings; changing them needs a new channel id.
        if (nm == null || nm.getNotificationChannel(CH) != null) return;
        NotificationChannel ch = new NotificationChannel(CH, "Новые заявки",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Уведомление, когда вам назначили заявку");
        // The sound is the new_job raw resource, reached through an android.resource URI.
        Uri snd = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.new_job);
        ch.setSound(snd, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        ch.enableVibration(true);
        // Pattern: no delay, vibrate 300 ms, pause 200 ms, vibrate 300 ms.
        ch.setVibrationPattern(new long[]{0, 300, 200, 300});
        nm.createNotificationChannel(ch);
    }

    @Override public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        // Messages of any other type are ignored.
        if (!"job_assigned".equals(d.get("type"))) return;
        ensureChannel(this);

        // A missing jobId becomes "", whose hashCode is 0, so all such messages share one
        // PendingIntent and one notification id.
        String jobId = d.get("jobId") == null ? "" : d.get("jobId");
        Intent open = new Intent(this, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP delivers the intent to an existing MainActivity on top through
        // onNewIntent instead of creating another one.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("openJobId", jobId);
        // A request code per job keeps a separate openJobId extra for each job's notification;
        // UPDATE_CURRENT refreshes the extras when the same code comes again.
        PendingIntent pi = PendingIntent.getActivity(this, jobId.hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // A missing title falls back to a default, while a missing body is passed on as null.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH)
                .setSmallIcon(R.drawable.ic_stat_podelam)
                .setContentTitle(d.get("title") == null ? "Новая заявка" : d.get("title"))
                .setContentText(d.get("body"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(d.get("body")))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.new_job))
                .setAutoCancel(true)
                .setContentIntent(pi);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try {
            // id по jobId — повторное сообщение о той же заявке обновит
            // уведомление, а не создаст дубль.
            nm.notify(jobId.hashCode(), b.build());
        } catch (SecurityException ignored) { /* нет разрешения на уведомления */ }
    }

    /**
     * The token is only saved here.
     */
    @Override public void onNewToken(String token) {
        // Сохраняем токен локально.
        getSharedPreferences("push", MODE_PRIVATE).edit().putString("token", token).apply();
    }
}
