/*
 * Drives one launch of MainActivity against a local SiteServer and prints what the app shows
 * instead of asserting it. The server starts on a free port and is mapped before the activity is
 * built, so the activity's startup requests reach it. The WebView's own client is then called the
 * way a real WebView would call it, first shouldInterceptRequest and then onPageFinished. After
 * the main looper is advanced past the splash, the test waits in real time for the update banner
 * and prints the banner, each posted notification title and the requests the server recorded. The
 * static helpers get, idleUntil and findText are reused by the other Robolectric tests.
 */
package lv.renridex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import site.SiteServer;

/**
 * The app's start under Robolectric, its host here (README: the start command): the site stand-in
 * answers https://webapp.example, MainActivity goes through its lifecycle, its WebView's client is
 * asked for the page as a WebView would ask, and what the app shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** A main-frame GET, as the WebView hands it to shouldInterceptRequest. */
    static WebResourceRequest get(String url, boolean mainFrame) {
        // Never a redirect or a gesture, and it carries no headers, so only the URL and the
        // main-frame flag differ between callers; a test that needs another method builds its own
        // anonymous request.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Runs the main looper (and its clock) on until cond holds or 10 s of real time pass. */
    static void idleUntil(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // The condition is checked before each round, so an already true condition returns at
        // once. Each round sleeps 100 ms of real time so background threads can finish, then
        // advances the paused looper by 100 ms so the callbacks they posted run. After 100 rounds
        // it returns without error, and the caller's next assertion reports the failure.
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Depth-first walk that returns the first TextView whose whole text equals the string.
     * contentEquals also matches spanned text. A null result is how callers assert that a banner
     * or button is absent.
     */
    static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port. mapSite gets site.url() before the activity
        // exists, so whatever the activity fetches while it starts goes to this server.
        SiteServer site = SiteServer.start(new File("stubs/site/www"), 0);
        SiteServer.mapSite(site.url());
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = app.findViewById(R.id.web);
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("WebView loads: " + url);
        // The client is asked directly. A null answer means it leaves the request to the WebView's
        // own loading, and the print says so.
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get(url, true));
        System.out.println("Page: " + (page == null ? "left to the WebView"
                : page.getStatusCode() + " " + page.getMimeType() + ", "
                + new String(page.getData().readAllBytes(), "UTF-8").length() + " chars"));
        // The shadow WebView never finishes a page by itself, so the splash's page-drawn signal
        // has to be given by hand here.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        View splash = app.findViewById(R.id.splash);
        System.out.println("Splash at start: " + (splash.getVisibility() == View.VISIBLE ? "shown" : "gone"));
        // Three seconds of looper time is when the splash goes whatever the page has done (see
        // MainActivityTest). Real-time waiting below then lets the network update check post its
        // banner.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        View root = app.findViewById(android.R.id.content);
        // Gives up after about 10 s if either condition never holds. The prints that follow then
        // report the state that was reached.
        idleUntil(() -> findText(root, "Обновить приложение") != null && splash.getVisibility() == View.GONE);
        System.out.println("Splash after 3 s: " + (splash.getVisibility() == View.VISIBLE ? "shown" : "gone"));
        TextView banner = findText(root, "Обновить приложение");
        // Prints the second child of the title's parent, which is the banner's other text next to
        // the title.
        System.out.println("Update banner: " + (banner == null ? "none"
                : ((TextView) ((ViewGroup) banner.getParent()).getChildAt(1)).getText()));
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
        }
        System.out.println("Site requests: " + site.requests);
        site.stop();
    }
}
