/*
 * Serves the WebView's GET requests for the web app from local copies so the shell can still load
 * offline. intercept sorts each request by host and path. Font hosts use a disk cache filled in
 * the background. Files under /assets/ come from app storage, then the APK's web/assets, then the
 * network with the result saved. Page navigations try the network first and fall back to the saved
 * or bundled index.html, and small root files come from the APK or the network. Returning null
 * lets the WebView load the request itself. All disk copies live under files/web and are written
 * through a temp file.
 */
package lv.renridex.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Перехват статики WebView: точка входа — сначала с сети, при неудаче из кеша
 * на диске или из APK; бандлы /assets/ — с диска или из APK, иначе с сети с
 * сохранением на диск; Google Fonts — из дискового кеша. /api/* и служебные
 * страницы идут мимо перехвата.
 */
final class OfflineShell {

    /**
     * Only requests to this origin are intercepted; the same name also builds asset download URLs
     * and the CORS header.
     */
    private static final String HOST = "webapp.example";

    // Не больше одного фонового обновления за раз.
    private static volatile boolean refreshing = false;

    static WebResourceResponse intercept(Context ctx, WebResourceRequest req) throws Exception {
        Uri u = req.getUrl();
        // Requests without a URL and non-GET requests pass through untouched.
        if (u == null || !"GET".equalsIgnoreCase(req.getMethod())) return null;
        // Google Fonts и их CSS — через дисковый кеш.
        String host = u.getHost() == null ? "" : u.getHost();
        if (host.equals("fonts.googleapis.com") || host.equals("fonts.gstatic.com")) {
            return font(ctx, u);
        }
        // Other hosts and plain http go to the network as usual.
        if (!HOST.equalsIgnoreCase(u.getHost())
                || !"https".equalsIgnoreCase(u.getScheme())) return null;
        String p = u.getPath() == null ? "/" : u.getPath();

        // API и служебные страницы — с сети.
        if (p.startsWith("/api/") || p.startsWith("/download") || p.startsWith("/admin")
                || p.startsWith("/landing") || p.equals("/about")) return null;

        if (p.startsWith("/assets/")) {
            String name = p.substring("/assets/".length());
            // Asset names must be flat: "index-x.js" is served, while "sub/x.js" or a name with
            // ".." is left to the WebView, which keeps reads inside files/web/assets.
            if (name.contains("/") || name.contains("..")) return null;
            File f = new File(dir(ctx), "assets/" + name);
            // A copy on disk wins over the APK copy.
            if (f.exists()) return resp(mime(name), new FileInputStream(f), true);
            // копия, встроенная в APK
            InputStream bundled = openAsset(ctx, "web/assets/" + name);
            if (bundled != null) return resp(mime(name), bundled, true);
            // If the network also fails, null hands the request back to the WebView.
            byte[] b = fetch(u.toString(), req.getRequestHeaders(), 15000);
            if (b == null) return null;
            // Saved so the next load is served from disk.
            f.getParentFile().mkdirs(); write(f, b);
            return resp(mime(name), new ByteArrayInputStream(b), true);
        }

        // Only main-frame loads count: "/", "/app/jobs/7" and "/jobs" are pages, while
        // "/favicon.ico" is not.
        boolean isPage = req.isForMainFrame()
                && (p.equals("/") || p.equals("/app") || p.startsWith("/app/") || !p.contains("."));
        if (isPage) {
            File f = new File(dir(ctx), "index.html");
            // Сначала сеть; при удачном ответе в фоне докачиваем бандлы и обновляем кеш.
            byte[] fresh = fetch(u.toString(), req.getRequestHeaders(), 12000);
            if (fresh != null) {
                // Only HTML referencing /assets/index- starts the refresh that replaces the cached
                // index.html once its bundles are on disk; any other page is shown but not saved.
                if (new String(fresh, "UTF-8").contains("/assets/index-")) {
                    refreshInBackground(ctx, u.toString(), req.getRequestHeaders());
                }
                // no-cache makes the WebView ask again on later loads, so every navigation goes
                // back through this path.
                return resp("text/html", new ByteArrayInputStream(fresh), false);
            }
            // Offline fallback order is the saved copy, then the APK copy, then null.
            if (f.exists()) return resp("text/html", new FileInputStream(f), false);
            // на диске ничего нет — берём копию index.html из APK.
            InputStream bundled = openAsset(ctx, "web/index.html");
            if (bundled != null) return resp("text/html", bundled, false);
            return null;
        }

        // Matches "/icon.png" or "/manifest.webmanifest" but not "/img/a.png", because of the
        // slash. If the APK copy and the fetch both fail, the request falls through to null.
        if (p.matches("^/[\\w.-]+\\.(png|svg|ico|webmanifest|json)$")) {
            // мелкие файлы из корня: сначала копия из APK, потом сеть.
            InputStream bundled = openAsset(ctx, "web" + p);
            if (bundled != null) return resp(mime(p), bundled, false);
            byte[] b = fetch(u.toString(), req.getRequestHeaders(), 3000);
            if (b != null) return resp(mime(p), new ByteArrayInputStream(b), false);
        }
        return null; // прочее — как было
    }

    // Шрифты/их CSS: отдаём с диска, если уже скачаны; иначе качаем в фоне и
    // сейчас отдаём пустой ответ. Имя файла — хеш URL, mime определяется по хосту.
    private static WebResourceResponse font(Context ctx, Uri u) {
        // The file name is the hex form of the URL string's hashCode, which String defines, so the
        // same URL maps to the same file across runs.
        String key = Integer.toHexString(u.toString().hashCode());
        File f = new File(dir(ctx), "fonts/" + key);
        String mt = "fonts.googleapis.com".equals(u.getHost()) ? "text/css" : "font/woff2";
        try {
            // A read error falls through to a fresh download.
            if (f.exists()) return resp(mt, new FileInputStream(f), true);
        } catch (Exception e) {}
        // нет локальной копии — скачиваем в фоне, применится при следующей загрузке.
        final String url = u.toString();
        new Thread(() -> { byte[] b = fetch(url, null, 8000); if (b != null) {
            f.getParentFile().mkdirs(); write(f, b); } }).start();
        // An empty no-cache 200 lets the page render without the font now and ask again next time.
        return resp(mt, new ByteArrayInputStream(new byte[0]), false);
    }

    private static void refreshInBackground(Context ctx, String url,
                                            Map<String, String> hdr) {
        // Skips if a refresh is already running; finally clears the flag on every exit, including
        // early returns.
        if (refreshing) return;
        refreshing = true;
        // The headers are copied because they are read later on another thread.
        Map<String, String> h = hdr == null ? null : new HashMap<>(hdr);
        new Thread(() -> {
            try {
                Thread.sleep(1500);
                byte[] b = fetch(url, h, 3000);
                if (b == null) return;
                String html = new String(b, "UTF-8");
                if (!html.contains("/assets/index-")) return; // не страница приложения
                Matcher m = Pattern.compile("/assets/([\\w.-]+)").matcher(html);
                // Each /assets/ name in the page is checked; a repeated name finds its file
                // already written.
                while (m.find()) {
                    String name = m.group(1);
                    File af = new File(dir(ctx), "assets/" + name);
                    // уже на диске или в APK — качать нечего.
                    if (af.exists() || openAssetExists(ctx, "web/assets/" + name)) continue;
                    byte[] ab = fetch("https://" + HOST + "/assets/" + name, null, 15000);
                    // One failed download ends the refresh before index.html is written, while
                    // files already downloaded stay on disk.
                    if (ab == null) return; // докачать не удалось — точку входа не трогаем
                    af.getParentFile().mkdirs(); write(af, ab);
                }
                write(new File(dir(ctx), "index.html"), b); // всё на диске — свапаем точку входа
            } catch (Exception e) {
                // оставляем старый кеш
            } finally {
                refreshing = false;
            }
        }).start();
    }

    private static boolean openAssetExists(Context ctx, String p) {
        // The stream is opened only to test whether the asset exists, then closed.
        try { ctx.getAssets().open(p).close(); return true; } catch (Exception e) { return false; }
    }

    private static File dir(Context ctx) {
        // Created on every call so callers can write into it directly.
        File d = new File(ctx.getFilesDir(), "web");
        d.mkdirs();
        return d;
    }

    private static InputStream openAsset(Context ctx, String p) {
        // Returns null when the APK has no such asset.
        try { return ctx.getAssets().open(p); } catch (Exception e) { return null; }
    }

    private static byte[] fetch(String url, Map<String, String> hdr, int timeout) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setInstanceFollowRedirects(true);
            if (hdr != null) for (Map.Entry<String, String> e : hdr.entrySet()) {
                String k = e.getKey();
                // Accept-Encoding is not passed on, so the connection negotiates compression
                // itself and returns decoded bytes.
                if (k == null || k.equalsIgnoreCase("Accept-Encoding")) continue;
                c.setRequestProperty(k, e.getValue());
            }
            // Cookies come from the WebView store for this URL, so the request carries the same
            // session as the page.
            String ck = CookieManager.getInstance().getCookie(url);
            if (ck != null) c.setRequestProperty("Cookie", ck);
            // Redirects are followed, so this is the status of the final response; anything other
            // than 200 gives null.
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return out.toByteArray();
            }
        } catch (Exception e) {
            return null; // офлайн/таймаут — вызывающий решит что делать
        } finally {
            // The connection is released on every path, including early null returns.
            if (c != null) c.disconnect();
        }
    }

    private static void write(File f, byte[] b) {
        try {
            File tmp = new File(f.getPath() + ".tmp");
            try (FileOutputStream o = new FileOutputStream(tmp)) { o.write(b); }
            // Writing to .tmp and renaming keeps a partial file from sitting under the final name;
            // if writing fails, the existing file is untouched.
            tmp.renameTo(f);
        } catch (Exception e) {
            // не записалось — в следующий раз опять сеть
        }
    }

    private static String mime(String n) {
        // Lower-cased so extensions match regardless of case; an unknown extension gives
        // application/octet-stream.
        n = n.toLowerCase();
        if (n.endsWith(".js")) return "application/javascript";
        if (n.endsWith(".css")) return "text/css";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".svg")) return "image/svg+xml";
        if (n.endsWith(".woff2")) return "font/woff2";
        if (n.endsWith(".json") || n.endsWith(".webmanifest")) return "application/json";
        if (n.endsWith(".ico")) return "image/x-icon";
        return "application/octet-stream";
    }

    private static WebResourceResponse resp(String mime, InputStream in, boolean immutable) {
        // кодировка UTF-8 только для текстовых типов
        String enc = null;
        // Only text-like types get UTF-8; binary types get a null encoding.
        if (mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json")) {
            enc = "UTF-8";
        }
        WebResourceResponse r = new WebResourceResponse(mime, enc, in);
        Map<String, String> h = new HashMap<>();
        // Disk and APK assets and cached fonts get a one-year immutable lifetime; pages, root
        // files and empty font replies use no-cache.
        h.put("Cache-Control", immutable ? "public, max-age=31536000, immutable" : "no-cache");
        h.put("Access-Control-Allow-Origin", "https://" + HOST);
        r.setResponseHeaders(h);
        // Always 200, because callers pass only content they actually found.
        r.setStatusCodeAndReasonPhrase(200, "OK");
        return r;
    }
}
