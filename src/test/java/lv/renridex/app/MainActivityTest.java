/*
 * Tests MainActivity under Robolectric: startup wiring, splash timing, link routing, page
 * permissions and JS dialogs, the file chooser, the update banner, back navigation, opening a job
 * from an intent, and notifications. Each test launches a fresh activity and calls the WebView's
 * clients directly, because the shadow WebView only records what it is told. Started intents,
 * dialogs, toasts, and the last URL or script are then read from the shadows. The update test
 * serves a real version file from a SiteServer and resets the static skip flag in a finally block,
 * because that flag outlives any single activity.
 */
package lv.renridex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup runs the activity through create, start and resume. Clearing the queue means each
     * test's getNextStartedActivity sees only the intents it causes itself.
     */
    static MainActivity launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(a).clearNextStartedActivities();   // the permission request
        return a;
    }

    static WebView web(MainActivity a) {
        return a.findViewById(R.id.web);
    }

    @Test
    public void startLoadsSiteAttachesBridgeAsksPermissionsAndMakesChannels() {
        MainActivity a = launch();
        assertEquals("https://webapp.example", shadowOf(web(a)).getLastLoadedUrl());
        // The bridge is exposed to page script under the name RenridexAndroid.
        assertTrue(shadowOf(web(a)).getJavascriptInterface("RenridexAndroid") instanceof MainActivity.Bridge);
        // containsAll lets the launch request include more permissions than these four.
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.READ_CONTACTS,
                        Manifest.permission.READ_CALL_LOG, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.POST_NOTIFICATIONS)));
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(ReminderReceiver.CHANNEL));
        assertNotNull(nm.getNotificationChannel(PushService.CH));
        // The Firebase library must have at least one app initialised once the activity has
        // started.
        assertFalse(com.google.firebase.FirebaseApp.getApps(a).isEmpty());
    }

    @Test
    public void splashWaitsForThePageTwoSecondsAndGoesAtThreeInAnyCase() {
        MainActivity a = launch();
        View splash = a.findViewById(R.id.splash);
        // With no onPageFinished, the splash is still shown at 2.1 s and gone by 3.4 s, so the 3 s
        // limit applies.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, splash.getVisibility());   // page not drawn yet
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, splash.getVisibility());

        MainActivity b = launch();
        // When the page finishes at once, the splash is still visible at 1 s and gone by 2.5 s.
        // That matches a 2 s minimum counted from launch.
        shadowOf(web(b)).getWebViewClient().onPageFinished(web(b), "https://webapp.example");
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, b.findViewById(R.id.splash).getVisibility());   // under 2 s
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, b.findViewById(R.id.splash).getVisibility());
    }

    @Test
    public void externalLinksLeaveTheWebViewAndSiteLinksStay() {
        MainActivity a = launch();
        WebViewClient c = shadowOf(web(a)).getWebViewClient();
        // false keeps navigation inside the WebView. Both the request and the string overloads are
        // checked, and a subdomain of the site counts as the site.
        assertFalse(c.shouldOverrideUrlLoading(web(a), AppStart.get("https://webapp.example/app/jobs/7", true)));
        assertFalse(c.shouldOverrideUrlLoading(web(a), "https://m.webapp.example/x"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // tel links open the dialer with ACTION_DIAL, which only fills in the number and places no
        // call.
        assertTrue(c.shouldOverrideUrlLoading(web(a), AppStart.get("tel:+37120000000", true)));
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
        // Mail, messenger and other-host links each leave through ACTION_VIEW with the URL
        // unchanged.
        for (String url : new String[]{"mailto:a@b.lv", "https://t.me/renridex", "https://other.example/"}) {
            assertTrue(c.shouldOverrideUrlLoading(web(a), url));
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(url, i.getDataString());
        }
        // With activity checking on, startActivity throws when nothing resolves the intent. The
        // client still returns true and shows a toast.
        shadowOf(a.getApplication()).checkActivities(true);   // no app takes it
        assertTrue(c.shouldOverrideUrlLoading(web(a), "geo:0,0"));
        assertEquals("Нет приложения для этого действия", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Records what the chrome client did with the request, which always asks for audio capture
     * only.
     */
    static class Request extends PermissionRequest {
        final String origin;
        String[] granted;
        boolean denied;
        Request(String origin) { this.origin = origin; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void pagePermissionsOnlyForTheSiteAndJsDialogsAnswerThePage() {
        MainActivity a = launch();
        WebChromeClient c = shadowOf(web(a)).getWebChromeClient();
        Request own = new Request("https://webapp.example/"), other = new Request("https://evil.example/");
        // The site's own origin gets the resources it asked for, while any other origin is denied
        // and granted nothing.
        c.onPermissionRequest(own);
        c.onPermissionRequest(other);
        assertArrayEquals(own.getResources(), own.granted);
        assertTrue(other.denied);
        assertNull(other.granted);

        // The slots hold the alert confirmed, the first confirm cancelled and the second confirm
        // accepted. Slot 2 starts true and stores the negated result, so it ends false only if OK
        // really confirmed: result true gives false.
        boolean[] answer = new boolean[3];
        // The page's message is shown in a native dialog, and its positive button confirms the
        // JsResult.
        c.onJsAlert(web(a), "", "Сохранено", new JsResult(r -> answer[0] = r.getResult()));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Сохранено", shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        c.onJsConfirm(web(a), "", "Удалить?", new JsResult(r -> answer[1] = r.getResult()));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        answer[2] = true;
        c.onJsConfirm(web(a), "", "Удалить?", new JsResult(r -> answer[2] = !r.getResult()));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new boolean[]{true, false, false}, answer);
    }

    @Test
    public void fileChooserAsksForImagesAndHandsThePickedUrisBack() {
        MainActivity a = launch();
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        WebChromeClient.FileChooserParams multiple = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        // Returning true means the client kept the callback and will answer it once the chooser
        // returns.
        assertTrue(shadowOf(web(a)).getWebChromeClient().onShowFileChooser(web(a), cb, multiple));
        // The chooser wraps a GET_CONTENT intent whose type comes from the accept types and whose
        // multiple flag comes from MODE_OPEN_MULTIPLE.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent data = new Intent();
        // Several picks come back as ClipData items rather than in getData, and both URIs must
        // reach the callback in order.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://media/2")));
        data.setClipData(clip);
        shadowOf(a).receiveResult(chooser, MainActivity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{Uri.parse("content://media/1"), Uri.parse("content://media/2")}, got[0]);
    }

    @Test
    public void updateBannerForAHigherVersionOpensTheUrlOrIsSkippedForTheSession() throws Exception {
        // Only the version file is served. Code 2 is treated as newer than this build, so the
        // banner is expected.
        File www = Files.createTempDirectory("site").toFile();
        new File(www, "api/app").mkdirs();
        Files.writeString(new File(www, "api/app/android-version").toPath(),
                "{\"versionCode\": 2, \"versionName\": \"1.1\", \"url\": \"https://webapp.example/new.apk\"}");
        SiteServer site = SiteServer.start(www, 0);
        SiteServer.mapSite(site.url());
        try {
            MainActivity a = launch();
            TextView update = banner(a, "Обновить");
            // Update opens the URL from the version file with ACTION_VIEW.
            update.performClick();
            Intent open = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("https://webapp.example/new.apk", open.getDataString());

            MainActivity b = launch();
            // Skip removes the banner and sets a static flag. Activity c then makes no request: a
            // and b fetched once each, so the count stays at 2.
            banner(b, "Пропустить").performClick();
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            assertNull(AppStart.findText(b.findViewById(android.R.id.content), "Пропустить"));
            MainActivity c = launch();   // skipped until the process starts again
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            assertNull(AppStart.findText(c.findViewById(android.R.id.content), "Пропустить"));
            assertEquals(2, site.requests.size());

            // Clearing the flag acts as a new process. Version code 1 is not newer, so the third
            // fetch happens but no banner appears.
            ReflectionHelpers.setStaticField(MainActivity.class, "updateSkippedThisSession", false);
            Files.writeString(new File(www, "api/app/android-version").toPath(), "{\"versionCode\": 1}");
            MainActivity d = launch();
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            AppStart.idleUntil(() -> site.requests.size() == 3);
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            assertNull(AppStart.findText(d.findViewById(android.R.id.content), "Пропустить"));
        } finally {
            // Resetting in finally keeps a failed assertion from leaving later tests with the
            // check switched off.
            ReflectionHelpers.setStaticField(MainActivity.class, "updateSkippedThisSession", false);
            site.stop();
        }
    }

    /**
     * Advances past the 3 s splash, then waits in real time for the network check to add the
     * button. Asserts the banner title is present too, and returns the button found by its text.
     */
    static TextView banner(MainActivity a, String button) throws InterruptedException {
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        View root = a.findViewById(android.R.id.content);
        AppStart.idleUntil(() -> AppStart.findText(root, button) != null);
        assertNotNull(AppStart.findText(root, "Обновить приложение"));
        return AppStart.findText(root, button);
    }

    @Test
    public void versionBackAndOpenJobFromANewIntent() {
        MainActivity a = launch();
        MainActivity.Bridge bridge = a.new Bridge();
        // The bridge reports the build's version name.
        assertEquals("1.0", bridge.getVersion());
        WebView w = web(a);
        shadowOf(w).pushEntryToHistory("https://webapp.example/");
        shadowOf(w).pushEntryToHistory("https://webapp.example/app/jobs/7");
        // With history present, back goes back inside the WebView and the activity stays open.
        a.onBackPressed();
        assertEquals("https://webapp.example/", w.getUrl());
        assertFalse(a.isFinishing());

        // After the delay, the page gets a script that calls openJob if the page defines it, or
        // otherwise leaves the id in a global for the page to read later.
        a.onNewIntent(new Intent().putExtra("openJobId", "42"));
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertEquals("window.openJob?window.openJob('42'):(window.__pdOpenJobId='42')",
                shadowOf(w).getLastEvaluatedJavascript());

        // A main-frame error loads the bundled offline page. Back then finishes the activity
        // instead of returning to the failed page.
        shadowOf(w).getWebViewClient().onReceivedError(w, AppStart.get("https://webapp.example/", true), null);
        assertEquals("file:///android_asset/offline.html", w.getUrl());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void notifyNowPostsOnTheJobsChannel() {
        MainActivity a = launch();
        // notifyNow posts at once on the jobs channel, with the title and text passed in.
        a.new Bridge().notifyNow("Заявка 7", "Через час");
        Notification n = shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(ReminderReceiver.CHANNEL, n.getChannelId());
        assertEquals("Заявка 7", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Через час", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
