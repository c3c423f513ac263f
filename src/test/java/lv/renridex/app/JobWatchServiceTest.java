/*
 * Tests JobWatchService, which polls the site's jobs list and posts a notification for newly
 * assigned jobs. It runs against a SiteServer serving a temporary copy of the stub jobs file that
 * the test edits between polls. The first test follows one service through a tick with no session
 * cookie, a priming poll, a poll that finds a new job and a poll after that notification is
 * cancelled. Each later poll is triggered by advancing the looper clock 20 s and then waiting in
 * real time for the HTTP work. The second test holds a poll open on a bare socket while the
 * service is destroyed and checks that no further poll connects.
 */
package lv.renridex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class JobWatchServiceTest {

    @Test
    public void watchPollsWithTheSessionCookieAndNotifiesEachNewAssignedJobOnce() throws Exception {
        // A temporary copy lets the test append a job without touching the stub files.
        File www = Files.createTempDirectory("www").toFile();
        Path jobs = new File(www, "api/jobs").toPath();
        Files.createDirectories(jobs.getParent());
        Files.copy(Path.of("stubs/site/www/api/jobs"), jobs);
        SiteServer site = SiteServer.start(www, 0);
        SiteServer.mapSite(site.url());

        Application app = RuntimeEnvironment.getApplication();
        // start only sends the service intent, and Robolectric does not create the service. So the
        // test builds the service from the captured intent.
        JobWatchService.start(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(JobWatchService.class.getName(), started.getComponent().getClassName());
        JobWatchService s = Robolectric.buildService(JobWatchService.class, started)
                .create().startCommand(0, 1).get();
        assertEquals(1101, shadowOf(s).getLastForegroundNotificationId());
        assertEquals(JobWatchService.CH, shadowOf(s).getLastForegroundNotification().getChannelId());
        NotificationManager nm = s.getSystemService(NotificationManager.class);

        // The first tick runs while no session cookie exists and must fetch nothing. The sleep
        // gives a background request time to show up if one were made.
        ShadowLooper.idleMainLooper();                 // first tick: not signed in, nothing fetched
        Thread.sleep(300);
        assertTrue(site.requests.isEmpty());

        CookieManager.getInstance().setCookie(SiteServer.SITE, "renridex_session=abc");
        SharedPreferences watch = s.getSharedPreferences("watch", 0);
        // With the cookie set, one 20 s step brings the next poll. The recorded line shows that
        // the cookie is sent as the request's Cookie header.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // primed is set after the first successful fetch. Jobs already assigned at that point
        // count as known and get no notification, so job 101 stays silent.
        AppStart.idleUntil(() -> watch.getBoolean("primed", false));
        assertEquals(List.of("GET /api/jobs Cookie: renridex_session=abc"), site.requests);
        // The notification id is the absolute value of the hash code of "job-" plus the job id, so
        // the test computes the same value to look it up.
        assertNull(shadowOf(nm).getNotification(Math.abs("job-101".hashCode())));   // known at start

        int job103 = Math.abs("job-103".hashCode());
        // String.replace changes every "]}" in the file, so the stub must contain that pair only
        // where its job list ends.
        Files.writeString(jobs, Files.readString(jobs).replace("]}",
                ",{\"id\": \"103\", \"status\": \"assigned\", \"clientName\": \"Ольга\", \"work\": \"Розетка\"}]}"));
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        AppStart.idleUntil(() -> shadowOf(nm).getNotification(job103) != null);
        Notification n = shadowOf(nm).getNotification(job103);
        assertEquals(ReminderReceiver.CHANNEL, n.getChannelId());
        assertEquals("Ольга", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Розетка", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The notification is removed, but the next poll must not post it again: a job is notified
        // once even after its notification is gone.
        nm.cancel(job103);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // Three requests means priming, the new job, and this poll. The sleep lets any notify that
        // follows the response happen before the check.
        AppStart.idleUntil(() -> site.requests.size() == 3);
        Thread.sleep(300);
        assertNull(shadowOf(nm).getNotification(job103));    // once only
        site.stop();
    }

    @Test
    public void aPollStillRunningWhenTheServiceIsDestroyedSchedulesNoMore() throws Exception {
        // A plain socket that accepts connections but does not answer, so the service's poll
        // blocks mid-request.
        try (ServerSocket site = new ServerSocket(0)) {
            SiteServer.mapSite("http://localhost:" + site.getLocalPort());
            CookieManager.getInstance().setCookie(SiteServer.SITE, "renridex_session=abc");
            ServiceController<JobWatchService> c = Robolectric.buildService(JobWatchService.class).create().startCommand(0, 1);
            ShadowLooper.idleMainLooper();
            Socket poll = site.accept();                   // the poll waits for its reply
            // The service is destroyed while its poll waits. The late 503 then completes that poll
            // after destruction.
            c.destroy();
            poll.getOutputStream().write("HTTP/1.1 503 Busy\r\nContent-Length: 0\r\n\r\n".getBytes());
            poll.close();
            Thread.sleep(300);
            // This 20 s step would fire a scheduled poll. An accept that times out after 1 s shows
            // that nothing connected.
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
            site.setSoTimeout(1000);
            assertThrows(SocketTimeoutException.class, site::accept);
        }
    }
}
