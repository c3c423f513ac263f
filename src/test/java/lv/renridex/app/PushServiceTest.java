/*
 * Tests PushService, the Firebase messaging service, under Robolectric. A new token is saved in
 * the "push" preferences and later passed into the activity's WebView through the Bridge. Only
 * data messages of type "job_assigned" post a notification, and tapping it reopens MainActivity on
 * that job. The first test needs a launched MainActivity because the token reaches the page
 * through its WebView. The second test drives the service on its own and reads posted
 * notifications from the NotificationManager shadow.
 */
package lv.renridex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    @Test
    public void newTokenIsStoredAndHandedToThePage() throws Exception {
        // The activity must be running first, because the token is later read from its preferences
        // and evaluated in its WebView.
        MainActivity a = MainActivityTest.launch();
        Robolectric.setupService(PushService.class).onNewToken("tok-1");
        assertEquals("tok-1", a.getSharedPreferences("push", Context.MODE_PRIVATE).getString("token", null));

        WebView w = a.findViewById(R.id.web);
        a.new Bridge().getPushToken();
        // The script may be evaluated after getPushToken returns, so the looper is run until
        // JavaScript containing onPushToken( appears, instead of asserting at once.
        AppStart.idleUntil(() -> shadowOf(w).getLastEvaluatedJavascript() != null
                && shadowOf(w).getLastEvaluatedJavascript().contains("onPushToken("));
        // The "window.onPushToken &&" guard makes the call do nothing when the page defines no
        // handler.
        assertEquals("window.onPushToken && window.onPushToken('tok-1')", shadowOf(w).getLastEvaluatedJavascript());
    }

    @Test
    public void assignedJobMessagePostsANotificationThatOpensTheJob() throws Exception {
        PushService s = Robolectric.setupService(PushService.class);
        NotificationManager nm = s.getSystemService(NotificationManager.class);
        s.onMessageReceived(new RemoteMessage.Builder("app").addData("type", "chat").addData("jobId", "5").build());
        // A "chat" message must post nothing, so the list is empty before the job message is sent.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        s.onMessageReceived(new RemoteMessage.Builder("app").addData("type", "job_assigned")
                .addData("jobId", "77").addData("body", "Рига, Бривибас 1").build());
        // The notification id is the jobId string's hashCode, so another message for job "77"
        // would replace this notification rather than add a second one.
        Notification n = shadowOf(nm).getNotification("77".hashCode());
        assertEquals(PushService.CH, n.getChannelId());
        assertEquals("Новая заявка", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Рига, Бривибас 1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved Intent inside the content PendingIntent shows that a tap opens MainActivity
        // with openJobId set to the job.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("77", open.getStringExtra("openJobId"));
    }
}
