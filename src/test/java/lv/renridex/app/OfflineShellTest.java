/*
 * Tests OfflineShell.intercept, which decides for each request whether to pass it through, fetch
 * it, or answer from a copy saved under files/web or bundled in the APK. It also tests the
 * activity's switch to an offline page and back. Each test gets a fresh temporary site whose index
 * references one bundle, /assets/index-2.js. Loading the root page as the main frame also starts a
 * background refresh guarded by OfflineShell's static refreshing flag. Tests wait for it through
 * refreshDone, and the @After method waits too, so the refresh cannot reach a later test's server.
 */
package lv.renridex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineShellTest {

    /**
     * The served page's only script reference, which the refresh must have saved to disk before it
     * saves the HTML.
     */
    static final String APP_PAGE = "<script src=\"/assets/index-2.js\"></script>";
    File www;
    SiteServer site;
    final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        www = Files.createTempDirectory("www").toFile();
        put("index.html", APP_PAGE);
        put("assets/index-2.js", "site bundle");
        site = SiteServer.start(www, 0);
        SiteServer.mapSite(site.url());
    }

    @After
    public void stop() throws Exception {
        refreshDone();   // a refresh left running would fetch "/" from the next test's site
        site.stop();
    }

    static void refreshDone() throws InterruptedException {
        // Reads the private static flag by reflection. Like every idleUntil call, it stops waiting
        // after about 10 s.
        AppStart.idleUntil(() -> !(Boolean) ReflectionHelpers.getStaticField(OfflineShell.class, "refreshing"));
    }

    void put(String path, String body) throws Exception {
        File f = new File(www, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), body);
    }

    String body(String path, boolean mainFrame) throws Exception {
        // A null response means the request is left to the WebView, and body reports it as null.
        WebResourceResponse r = OfflineShell.intercept(ctx, AppStart.get("https://webapp.example" + path, mainFrame));
        return r == null ? null : new String(r.getData().readAllBytes(), "UTF-8");
    }

    File saved(String path) {
        return new File(ctx.getFilesDir(), "web/" + path);
    }

    @Test
    public void apiDownloadsAdminOtherHostsAndNonGetPassThrough() throws Exception {
        // API, download and admin paths, other hosts, plain http and POST all pass through. An
        // empty request log shows that intercept did not fetch any of them itself.
        for (String p : new String[]{"/api/jobs", "/download/vosk-ru.zip", "/admin/users"}) {
            assertNull(body(p, true));
        }
        assertNull(OfflineShell.intercept(ctx, AppStart.get("https://other.example/", true)));
        assertNull(OfflineShell.intercept(ctx, AppStart.get("http://webapp.example/", true)));
        WebResourceRequest post = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://webapp.example/"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "POST"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        assertNull(OfflineShell.intercept(ctx, post));
        assertTrue(site.requests.isEmpty());
    }

    @Test
    public void pageComesFromTheNetworkThenTheSavedCopyThenTheApk() throws Exception {
        // The first load of the root comes from the network. Once the refresh finishes, the same
        // HTML is saved as index.html.
        assertEquals(APP_PAGE, body("/", true));
        refreshDone();
        assertEquals(APP_PAGE, Files.readString(saved("index.html").toPath()));
        put("app/help", "<p>help</p>");
        assertEquals("<p>help</p>", body("/app/help", true));   // shown, not saved
        assertEquals(APP_PAGE, Files.readString(saved("index.html").toPath()));
        // Requests that are not for the main frame and not under assets pass through.
        assertNull(body("/favicon.ico", false));

        site.stop();
        // With the site down, any main-frame app path gets the saved index, so routes inside the
        // page still open.
        assertEquals(APP_PAGE, body("/app/jobs/7", true));
        saved("index.html").delete();
        // With no saved copy, the index bundled in the APK is used, and it references the bundled
        // entry script.
        assertTrue(body("/", true).contains("/assets/index-app.js"));
    }

    @Test
    public void assetsComeFromDiskThenTheApkThenTheNetworkAndAreSaved() throws Exception {
        // The entry bundle is in the APK. Once a disk copy exists, that copy wins, and neither
        // case touches the network.
        assertTrue(body("/assets/index-app.js", false).contains("entry bundle"));
        saved("assets").mkdirs();
        Files.writeString(saved("assets/index-app.js").toPath(), "disk copy");
        assertEquals("disk copy", body("/assets/index-app.js", false));
        assertTrue(site.requests.isEmpty());

        // An asset found neither on disk nor in the APK is fetched from the site and saved. A
        // nested path and a name the site lacks both give null.
        assertEquals("site bundle", body("/assets/index-2.js", false));
        assertEquals("site bundle", Files.readString(saved("assets/index-2.js").toPath()));
        assertNull(body("/assets/sub/index-2.js", false));
        assertNull(body("/assets/missing.js", false));
    }

    @Test
    public void freshHtmlIsSavedOnlyOnceTheBackgroundRefreshHasItsBundlesOnDisk() throws Exception {
        // The refresh finds a page that references no bundle, and neither the HTML nor any bundle
        // is saved.
        body("/", true);
        put("index.html", "<p>maintenance</p>");   // what the refresh finds
        refreshDone();
        assertFalse(saved("index.html").exists());
        assertFalse(saved("assets/index-2.js").exists());

        put("index.html", APP_PAGE.replace("index-2", "index-3"));   // a bundle the site lacks
        // A page naming a bundle the site cannot supply is not saved either. Only the third page,
        // whose bundle downloads, is written after its bundle.
        body("/", true);
        refreshDone();
        assertFalse(saved("index.html").exists());

        put("index.html", APP_PAGE);
        body("/", true);
        refreshDone();
        assertEquals("site bundle", Files.readString(saved("assets/index-2.js").toPath()));
        assertEquals(APP_PAGE, Files.readString(saved("index.html").toPath()));
    }

    @Test
    public void mainFrameErrorShowsTheOfflinePageAndTheNetworkBringsTheSiteBack() {
        MainActivity a = MainActivityTest.launch();
        WebView w = a.findViewById(R.id.web);
        // An error for a subresource leaves the loaded page alone. Only a main-frame error
        // switches to the offline page.
        shadowOf(w).getWebViewClient().onReceivedError(w, AppStart.get("https://webapp.example/x.png", false), null);
        assertEquals("https://webapp.example", w.getUrl());
        shadowOf(w).getWebViewClient().onReceivedError(w, AppStart.get("https://webapp.example/", true), null);
        assertEquals("file:///android_asset/offline.html", w.getUrl());
        // The activity registered these callbacks. When a network becomes available, the site is
        // loaded again.
        for (ConnectivityManager.NetworkCallback cb
                : shadowOf(a.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            cb.onAvailable(ShadowNetwork.newInstance(1));
        }
        ShadowLooper.idleMainLooper();
        assertEquals("https://webapp.example", w.getUrl());
    }
}
