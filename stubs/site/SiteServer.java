/*
 * Stand-in for the site https://webapp.example (R.string.site_url), which these machines can't
 * reach: a plain HTTP server on this machine that serves the files of one folder by their paths
 * (stubs/site/www: the page, /assets/..., /api/app/android-version, /api/jobs,
 * /download/vosk-ru.zip). A path with no file and no dot outside /api/ gets index.html, as the
 * web app's routes do. mapSite points the JVM's https://webapp.example URLs at it, so the app's
 * own URLs stay as they are.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SiteServer {

    public static final String SITE = "https://webapp.example";
    private static final String TARGET = "renridex.site.target";

    private final HttpServer server;
    private final File root;
    /** Each request as "GET /path", with " Cookie: ..." when one came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private SiteServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Serves the folder on 127.0.0.1:port (0 takes a free port). */
    public static SiteServer start(File root, int port) throws IOException {
        return new SiteServer(root, port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        requests.add(ex.getRequestMethod() + " " + path + (cookie == null ? "" : " Cookie: " + cookie));
        File f = new File(root, path);
        boolean inside = f.getCanonicalPath().startsWith(root.getCanonicalPath());
        if (inside && f.isDirectory()) f = new File(f, "index.html");
        if (inside && !f.isFile() && !path.startsWith("/api/") && !path.contains(".")) {
            f = new File(root, "index.html");
        }
        if (!inside || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", type(f.getName()));
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String type(String name) {
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".js")) return "application/javascript";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".png")) return "image/png";
        return "application/json";
    }

    /**
     * Sends every https://webapp.example URL opened in this JVM to target (as http), by a setting
     * that can be changed later; other https URLs go to the JVM's own handler. The handler is
     * installed once per JVM.
     */
    public static synchronized void mapSite(String target) throws IOException {
        boolean installed = System.getProperty(TARGET) != null;
        System.setProperty(TARGET, target);
        if (installed) return;
        URL plain = new URL("https://localhost/");   // keeps the JVM's own https handler
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                String s = u.toString();
                if (s.equals(SITE) || s.startsWith(SITE + "/")) {
                    return new URL(System.getProperty(TARGET) + s.substring(SITE.length())).openConnection();
                }
                return new URL(plain, s).openConnection();
            }
        });
    }
}
