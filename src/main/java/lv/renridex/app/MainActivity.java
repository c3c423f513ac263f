/*
 * Hosts the web app in a WebView and adds native features that the page reaches through the
 * RenridexAndroid JavaScript bridge: voice dictation, file saving, call log and contact lookup,
 * reminders, push tokens and an update banner. Native results go back into the page only by
 * running JavaScript through js(), which calls optional window hooks such as
 * window.__renridexVoice. If the main frame fails to load, a bundled offline page takes its place,
 * and a network callback reloads the site once a connection returns. Dictation chooses among
 * several engines and keeps its state in shared fields (speech, vosk, wantListen, speechErrors,
 * sysOffline), which every start, restart and stop path checks. A splash overlay stays up until
 * the first page renders and a minimum time has passed, or until a hard timeout.
 */
package lv.renridex.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.SpeechService;

public class MainActivity extends AppCompatActivity {

    private static final String OFFLINE_URL = "file:///android_asset/offline.html";
    /**
     * Request codes must stay distinct, because results are routed by code alone. REQ, REQ_MIC and
     * REQ_CONTACTS go to onRequestPermissionsResult; REQ_FILE and REQ_CONTACT_PICK go to
     * onActivityResult.
     */
    private static final int REQ = 42;
    private static final int REQ_FILE = 77;
    private static final int REQ_MIC = 43;
    private static final int REQ_CONTACT_PICK = 78;
    private static final int REQ_CONTACTS = 44;
    private WebView web;
    /**
     * WebView file-chooser callback that is still waiting. It is set in onShowFileChooser, then
     * answered and cleared in onActivityResult.
     */
    private ValueCallback<Uri[]> fileCb;
    /**
     * Order id from a launch or new intent that is waiting for the site page. deliverOpenJob
     * clears it only when it actually schedules the call into the page.
     */
    private String pendingJobId;
    /**
     * Makes hideSplash run its fade only once, even though both timers and both page callbacks can
     * reach it.
     */
    private boolean splashDone;
    private final android.os.Handler splashH = new android.os.Handler(android.os.Looper.getMainLooper());
    private static final long SPLASH_MIN_MS = 2000;  // минимум на экране
    private static final long SPLASH_MAX_MS = 3000;  // предохранитель: через 3 c убираем в любом случае
    /**
     * Set by either page callback. The splash needs this flag and the minimum time before it can
     * go.
     */
    private boolean splashWebReady;
    /**
     * uptimeMillis taken in onCreate. It is the base for the minimum-time check.
     */
    private long splashStart;

    /** Скрываем splash ТОЛЬКО когда: и страница отрисована (onPageCommitVisible),
     *  и прошло минимум 2 c. */
    private void maybeHideSplash() {
        // Example: a first render at 1500 ms fails the 2000 ms test and does nothing; the
        // maybeHideSplash posted for 2000 ms then hides the splash. A render at 2500 ms hides it
        // at once. Both ends use uptimeMillis, so changes to the wall clock have no effect.
        if (splashWebReady && android.os.SystemClock.uptimeMillis() - splashStart >= SPLASH_MIN_MS) {
            hideSplash();
        }
    }
    /**
     * Current platform recognizer. Listener callbacks compare themselves with it and ignore events
     * from a recognizer that has been replaced.
     */
    private SpeechRecognizer speech;
    /**
     * Set when dictation had to wait for the microphone prompt, so the REQ_MIC result can start it
     * afterwards.
     */
    private boolean pendingListen = false;
    /**
     * Error count for one dictation session. beginSpeech and every final result reset it. The
     * single-retry, soft-error and fatal-error rules in the system listener all share it.
     */
    private int speechErrors = 0;
    private String engine = "none";      // vosk | ondevice | system | system-offline | none
    /**
     * Last code and message sent through voiceErr. voiceStatusJson reports it.
     */
    private String lastStatus = "";
    private boolean wantListen = false;  // пользователь просил слушать — авто-рестарт только при этом
    /**
     * Running Vosk service. It is non-null only between a successful startVosk and endEngines.
     */
    private SpeechService vosk;
    /**
     * Static, so a loaded model outlives this activity and later instances reuse it. downloadVosk
     * sets it back to null so that the next start loads the new files.
     */
    private static Model voskModel;
    private static volatile boolean voskLoading = false;   // загрузка модели в фоне, не в UI
    /**
     * Guards against starting a second download. It is volatile because the bridge thread and the
     * download thread both touch it.
     */
    private volatile boolean dlRunning = false;
    private boolean sysOffline = false;  // текущая сессия идёт с EXTRA_PREFER_OFFLINE=true

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Firebase is set up directly here.
        super.onCreate(savedInstanceState);
        // Firebase: as FirebaseInitProvider does, for hosts that start no providers.
        try { com.google.firebase.FirebaseApp.initializeApp(this); } catch (Exception ignored) {}
        setContentView(R.layout.activity_main);
        // Called before the WebView is configured, so the permission dialog may already be showing
        // while the first page loads.
        requestNeeded();

        web = findViewById(R.id.web);
        // Taken before the timers are posted, so the 2 s minimum counts from this point.
        splashStart = android.os.SystemClock.uptimeMillis();

        // Страховка: не позже SPLASH_MAX_MS splash убирается в любом случае.
        splashH.postDelayed(this::maybeHideSplash, SPLASH_MIN_MS);
        splashH.postDelayed(this::hideSplash, SPLASH_MAX_MS);

        WebSettings s = web.getSettings();
        // The site and the bridge need JavaScript and DOM storage. Media may autoplay without a
        // gesture. File access is off, but the WebView still loads android_asset pages such as the
        // offline shell.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        // The suffix lets the site tell the app's WebView from an ordinary browser by its user
        // agent.
        s.setUserAgentString(s.getUserAgentString() + " RenridexAndroid/1.0");

        web.setWebViewClient(new WebViewClient() {
            /** Страница начала РИСОВАТЬСЯ (рендер готов) — тогда убираем splash. */
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                splashWebReady = true;
                maybeHideSplash();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Also marked ready here, so either callback can release the splash.
                splashWebReady = true;
                maybeHideSplash();
                // Delivers an order id that arrived before this page finished. On the offline
                // shell, deliverOpenJob keeps waiting.
                deliverOpenJob();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // Both overloads go through openExternal. A true result stops the WebView and
                // hands the link to another app; false lets the WebView load it in place.
                return openExternal(req.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Older string-based overload with the same rule, for WebViews that still call it.
                return openExternal(Uri.parse(url));
            }

            // Обёртка целиком: любая непредвиденная ошибка перехвата просто пропускает
            // запрос в сеть (вернёт null).
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                try {
                    return OfflineShell.intercept(MainActivity.this, req);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Only main-frame failures switch to the offline page. A failed image or script
                // leaves the current page as it is.
                if (req != null && req.isForMainFrame()) {
                    // Stops the failed load first, so its leftovers cannot replace the offline
                    // shell once it is showing.
                    v.stopLoading();
                    v.loadUrl(OFFLINE_URL);
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest req) {
                runOnUiThread(() -> {
                    // Requests from pages on the app's own host or one of its subdomains get every
                    // resource they ask for. Any other origin is denied.
                    if (isSiteUri(req.getOrigin())) req.grant(req.getResources());
                    else req.deny();
                });
            }

            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // A leftover chooser callback is answered with null before a new one is stored,
                // because the WebView expects each callback to be answered exactly once.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                // Multiple selection is offered only when the page's input asked for it.
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try {
                    startActivityForResult(Intent.createChooser(i, "Фото"), REQ_FILE);
                    return true;
                } catch (Exception e) {
                    // No activity can pick images: the callback is dropped and false tells the
                    // WebView that no chooser was shown.
                    fileCb = null;
                    return false;
                }
            }

            @Override
            public boolean onJsAlert(WebView v, String url, String message, JsResult result) {
                // Returning true keeps the page blocked until result is answered. Both OK and
                // dismissing confirm, so the alert can never hang.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton("OK", (d, w) -> result.confirm())
                        .setOnCancelListener(d -> result.confirm())
                        .show();
                return true;
            }

            // Подтверждение из страницы показываем нативным диалогом.
            @Override
            public boolean onJsConfirm(WebView v, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton("OK", (d, w) -> result.confirm())
                        .setNegativeButton("Отмена", (d, w) -> result.cancel())
                        .setOnCancelListener(d -> result.cancel())
                        .show();
                // OK confirms. Cancel and dismissing both cancel, so window.confirm returns false
                // in either case.
                return true;
            }
        });

        // Exposes Bridge to the page as window.RenridexAndroid. It is added before loadUrl, so the
        // first page already sees it.
        web.addJavascriptInterface(new Bridge(), "RenridexAndroid");
        // site_url also sets the host for isSiteUri and the base of the model-download and update
        // URLs.
        web.loadUrl(getString(R.string.site_url));

        // Появилась сеть — если открыта офлайн-оболочка, перезагружаем сайт.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // The callback runs on a system thread, so it moves to the UI thread before it touches
            // the WebView. Only the offline shell is replaced; an open site page is never
            // reloaded.
            netCb = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    runOnUiThread(() -> {
                        String cur = web.getUrl();
                        if (cur != null && cur.startsWith("file:///android_asset/")) {
                            web.loadUrl(getString(R.string.site_url));
                        }
                    });
                }
            };
            // netCb is kept in a field so onDestroy can unregister it.
            cm.registerDefaultNetworkCallback(netCb);
        } catch (Exception ignored) {}

        // Принимаем куки
        CookieManager.getInstance().setAcceptCookie(true);
        ReminderReceiver.ensureChannel(this);
        try {
            PushService.ensureChannel(this);
        } catch (Exception ignored) {}
        Intent launch = getIntent();
        // Null when the activity starts without the extra. If present, the first onPageFinished
        // delivers it.
        pendingJobId = launch != null ? launch.getStringExtra("openJobId") : null;

        ReminderStore.cleanupOnce(this);
        // Останавливаем JobWatchService и убираем его уведомление.
        try { stopService(new Intent(this, JobWatchService.class)); } catch (Exception ignored) {}
        try {
            android.app.NotificationManager nm =
                    (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(1101);
        } catch (Exception ignored) {}

        // Проверка обновления — через 3 с после запуска.
        updH.postDelayed(this::checkForUpdate, 3000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String id = intent != null ? intent.getStringExtra("openJobId") : null;
        // Only a non-empty id replaces the pending one, so an intent without the extra keeps an id
        // that is still waiting. Delivery runs at once if the site page is already showing.
        if (id != null && !id.isEmpty()) {
            pendingJobId = id;
            deliverOpenJob();
        }
    }

    /** Передаёт ожидающий id заказа в страницу: вызывает window.openJob, а если её
     *  ещё нет — сохраняет id в window.__pdOpenJobId. Пока открыта офлайн-оболочка — ждёт. */
    private void deliverOpenJob() {
        String id = pendingJobId;
        if (id == null || id.isEmpty() || web == null) return;
        String cur = web.getUrl();
        // Example: a notification opens the app while the offline shell is up. The id stays in
        // pendingJobId, the network callback later reloads the site, and onPageFinished delivers
        // it.
        if (cur == null || cur.startsWith("file:///android_asset/")) return;
        // Cleared before posting, so a later onPageFinished cannot open the same job a second
        // time.
        pendingJobId = null;
        // After 800 ms the script calls window.openJob if the page defines it; if not, it stores
        // the id in window.__pdOpenJobId. The id goes through q, so a quote inside it cannot end
        // the JS string.
        web.postDelayed(() -> js("window.openJob?window.openJob('" + q(id) + "'):(window.__pdOpenJobId='" + q(id) + "')"),
                800);
    }

    /** Плавно убирает splash (один раз) и снимает оставшиеся таймеры. */
    private void hideSplash() {
        if (splashDone) return;
        splashDone = true;
        // Drops both pending splash timers, including the 3 s fallback, once the splash is on its
        // way out.
        splashH.removeCallbacksAndMessages(null);
        View v = findViewById(R.id.splash);
        if (v == null) return;
        // The view fades to alpha 0 over 350 ms and only then becomes GONE, so the WebView below
        // is never covered by an invisible view after the fade.
        v.animate().alpha(0f).setDuration(350).withEndAction(() -> v.setVisibility(View.GONE)).start();
    }

    /** Открывает во внешнем приложении ссылки не-http(s) схем (звонки, почта и т.п.),
     *  ссылки t.me и ссылки на другие сайты. Возвращает true, если ссылка обработана здесь. */
    private boolean openExternal(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        // A link without a scheme returns false and is left to the WebView.
        if (scheme == null) return false;
        scheme = scheme.toLowerCase();
        // Страницы своего сайта открывает сам WebView
        if ("http".equals(scheme) || "https".equals(scheme)) {
            // Ссылки Telegram и других сайтов отдаём наружу
            if (!"t.me".equalsIgnoreCase(uri.getHost()) && isSiteUri(uri)) return false;
        }
        try {
            // For tel links, ACTION_DIAL opens the dialer with the number filled in instead of
            // calling it.
            Intent i = "tel".equals(scheme)
                    ? new Intent(Intent.ACTION_DIAL, uri)   // набор номера с подстановкой
                    : new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
            return true;
        } catch (Exception e) {
            Toast.makeText(this, "Нет приложения для этого действия", Toast.LENGTH_SHORT).show();
            // Still returns true when no app can handle the link, so the WebView never tries to
            // load a tel: or mailto: link itself.
            return true;
        }
    }

    /** Относится ли адрес к сайту приложения (тот же хост или его поддомен). */
    private boolean isSiteUri(Uri uri) {
        if (uri == null || uri.getHost() == null) return false;
        // The host is read from site_url on each call. If that resource has no host, nothing
        // counts as the site.
        String siteHost = Uri.parse(getString(R.string.site_url)).getHost();
        if (siteHost == null) return false;
        String host = uri.getHost().toLowerCase();
        siteHost = siteHost.toLowerCase();
        // Both sides are lower-cased. With site host a.b, m.a.b matches through the dot rule, but
        // xa.b does not, because the suffix must be ".a.b".
        return host.equals(siteHost) || host.endsWith("." + siteHost);
    }

    /** Экранирует строку для вставки в одинарных кавычках в JavaScript. */
    private static String q(String s) {
        // Backslashes are doubled first, so the backslashes added for quotes are not doubled
        // again. Example: it's plus a newline becomes it\'s followed by a space. Null becomes an
        // empty string.
        return s == null ? "" : s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ").replace("\r", " ");
    }

    /** Выполняет JS в странице в UI-потоке. */
    private void js(final String code) {
        if (web == null) return;
        // May be called from any thread, for example the download thread, the bridge or recognizer
        // callbacks. Evaluation always happens on the UI thread, and any exception there is
        // dropped.
        runOnUiThread(() -> { try { web.evaluateJavascript(code, null); } catch (Exception ignored) {} });
    }

    private void voiceErr(String code, String msg) {
        // Stores the code alone when there is no message, and code plus ": " plus message
        // otherwise. voiceStatusJson reports it.
        lastStatus = code + (msg == null || msg.isEmpty() ? "" : ": " + msg);
        js("window.__renridexVoiceErr&&window.__renridexVoiceErr('" + q(code) + "','" + q(msg) + "')");
    }

    private void voiceEngine(String e) {
        // Stored for voiceStatusJson, then sent to the page. Every caller here passes a fixed
        // engine name.
        engine = e;
        js("window.__renridexVoiceEngine&&window.__renridexVoiceEngine('" + e + "')");
    }

    private void pushText(String text, boolean finalResult) {
        // Blank text is dropped, so empty Vosk results and empty recognizer lists never reach the
        // page.
        if (text == null || text.trim().isEmpty()) return;
        js("window.__renridexVoice&&window.__renridexVoice('" + q(text) + "'," + (finalResult ? "true" : "false") + ")");
    }

    /** Сеть считается доступной, только если у активной сети есть интернет
     *  и он подтверждён системой (VALIDATED). */
    private boolean online() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkCapabilities c = cm.getNetworkCapabilities(cm.getActiveNetwork());
            // A network that is connected but has no working internet lacks VALIDATED and counts
            // as offline, which sends dictation to the offline engines.
            return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception e) {
            return true;   // не смогли узнать — считаем, что есть, и не ломаем онлайн-путь
        }
    }

    /** Есть ли распознавание на устройстве (Android 12+, с ним и без сети). */
    private boolean onDeviceAvailable() {
        // The API to ask about on-device recognition exists only from SDK 31.
        if (Build.VERSION.SDK_INT < 31) return false;
        try {
            return SpeechRecognizer.isOnDeviceRecognitionAvailable(this);
        } catch (Exception e) {
            return false;
        }
    }

    // ── Офлайн-распознавание: Vosk + русская модель ─────────────────────────
    // Модель ~45 МБ, качаем один раз со своего сайта, дальше всё на телефоне.

    private File voskDir() {
        // Holds the unpacked model folder and the ok marker. downloadVosk deletes and rebuilds it
        // as a whole.
        return new File(getFilesDir(), "vosk-ru");
    }

    private boolean voskReady() {
        // The marker is created only after a full unpack and deleted when the model fails to load,
        // so a partial download never counts as ready.
        return new File(voskDir(), "ok").exists();
    }

    /** Ошибка распознавания в понятной фразе. */
    private static String errText(int e) {
        switch (e) {
            case SpeechRecognizer.ERROR_AUDIO: return "Ошибка микрофона";
            case SpeechRecognizer.ERROR_CLIENT: return "Ошибка распознавателя";
            case SpeechRecognizer.ERROR_SERVER: return "Сбой сервиса распознавания";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "Не слышно речи";
            case SpeechRecognizer.ERROR_NETWORK: return "Нет интернета для этого распознавателя";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "Сеть не отвечает";
            case SpeechRecognizer.ERROR_NO_MATCH: return "Речь не распознана";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "Распознаватель занят";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "Нет разрешения на микрофон";
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS: return "Слишком много запросов";
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED: return "Сервис распознавания отключился";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED: return "Русский язык не поддерживается этим распознавателем";
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE: return "Нет офлайн-пакета русского языка";
            case SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT: return "Не удалось проверить поддержку языка";
        }
        // Codes not listed fall back to the number, for example 99 gives "Ошибка распознавания
        // (99)".
        return "Ошибка распознавания (" + e + ")";
    }

    /** Начать диктовку. С сетью: системный распознаватель, затем встроенный на
     *  устройстве, затем Vosk. Без сети: встроенный, Vosk, затем системный с
     *  предпочтением офлайна. */
    private void beginSpeech() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // The request goes out and this call ends. The REQ_MIC result calls beginSpeech again
            // once permission is granted.
            pendingListen = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            return;
        }
        // Stops any running engine first. endSpeech clears wantListen, so it is set again only
        // after that.
        endSpeech();
        wantListen = true;
        speechErrors = 0;
        // Online order: the system recognizer, then on-device, then Vosk. Offline order:
        // on-device, then Vosk, then the system recognizer with the offline preference.
        boolean net = online();
        if (net) {
            if (SpeechRecognizer.isRecognitionAvailable(this)) {
                startSystem(false, false);
                return;
            }
            if (onDeviceAvailable()) {
                startOnDevice();
                return;
            }
            if (voskReady()) {
                startVosk();
                return;
            }
            voiceErr("unavailable",
                    "На телефоне нет службы распознавания речи. Скачайте офлайн-модель (45 МБ) "
                    + "в настройках «Проверить голос».");
            return;
        }
        if (onDeviceAvailable()) {
            startOnDevice();
            return;
        }
        if (voskReady()) {
            startVosk();
            return;
        }
        if (SpeechRecognizer.isRecognitionAvailable(this)) {
            // Last offline option: the system recognizer with EXTRA_PREFER_OFFLINE. An error from
            // it may still lead to fallbackOffline.
            startSystem(true, false);
            return;
        }
        voiceErr("need_vosk",
                "Без интернета нужна офлайн-модель русского языка (45 МБ). "
                + "Скачайте её, когда будет сеть.");
    }

    /** Запасной путь без сети: Vosk, если модель скачана. */
    private void fallbackOffline(String reason) {
        // Does nothing if the user has already stopped dictation.
        if (!wantListen) return;
        // Uses endEngines, not endSpeech, so wantListen stays true and the Vosk loader can start
        // listening by itself once the model is loaded.
        endEngines();
        if (voskReady()) {
            voiceErr("info", reason + " — переключаюсь на офлайн-модель");
            startVosk();
            return;
        }
        voiceErr("need_vosk", reason
                + ". Для диктовки без интернета скачайте офлайн-модель (45 МБ), когда будет сеть.");
        // Ends the session, so late callbacks from any engine are ignored.
        wantListen = false;
    }

    /** Распознавание на устройстве. На Android 13+ сначала проверяем, есть ли русский
     *  пакет: установлен — слушаем им, доступен — запускаем его загрузку и берём Vosk
     *  или онлайн. */
    private void startOnDevice() {
        if (Build.VERSION.SDK_INT < 31) {
            // Before SDK 31 there is no on-device recognizer, so the system recognizer runs with
            // the offline preference.
            startSystem(true, false);
            return;
        }
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                // A separate short-lived recognizer used only for the support check. Its callbacks
                // run on the main executor, the same thread as the other speech state changes.
                final SpeechRecognizer probe = SpeechRecognizer.createOnDeviceSpeechRecognizer(this);
                probe.checkRecognitionSupport(recIntent(true), getMainExecutor(), new RecognitionSupportCallback() {
                    @Override
                    public void onSupportResult(RecognitionSupport sup) {
                        try { probe.destroy(); } catch (Exception ignored) {}
                        boolean installed = false;
                        boolean supported = false;
                        for (String l : sup.getInstalledOnDeviceLanguages()) {
                            // Any tag starting with ru counts, for example ru or ru-RU. A language
                            // that is still downloading counts as supported but not as installed.
                            if (l.toLowerCase().startsWith("ru")) installed = true;
                        }
                        for (String l : sup.getSupportedOnDeviceLanguages()) {
                            if (l.toLowerCase().startsWith("ru")) supported = true;
                        }
                        for (String l : sup.getPendingOnDeviceLanguages()) {
                            if (l.toLowerCase().startsWith("ru")) supported = true;
                        }
                        // The user may have stopped dictation while the check was running.
                        if (!wantListen) return;
                        if (installed) {
                            startSystem(true, true);
                            return;
                        }
                        // When the pack is supported but not installed, its download starts, and
                        // this session then goes on with Vosk, online recognition or a need_vosk
                        // message.
                        if (supported) {
                            try {
                                SpeechRecognizer d = SpeechRecognizer.createOnDeviceSpeechRecognizer(MainActivity.this);
                                d.triggerModelDownload(recIntent(true));
                                d.destroy();
                            } catch (Exception ignored) {}
                            voiceErr("offline_pack", "Нет офлайн-пакета русского языка — загрузка запущена");
                        }
                        if (voskReady()) {
                            startVosk();
                            return;
                        }
                        if (online()) {
                            startSystem(false, false);
                            return;
                        }
                        voiceErr("need_vosk",
                                "Встроенный распознаватель без русского пакета. Скачайте офлайн-модель (45 МБ), "
                                + "когда будет сеть.");
                        wantListen = false;
                    }

                    @Override
                    public void onError(int error) {
                        try { probe.destroy(); } catch (Exception ignored) {}
                        if (!wantListen) return;
                        startSystem(true, true);
                    }
                });
                // The check finishes later in its callback, so nothing more happens here.
                return;
            } catch (Exception ignored) {}
        }
        // Reached on SDK 31 and 32, or when creating the probe threw on 33 and above.
        startSystem(true, true);
    }

    /** Базовый интент распознавания — общий для онлайн/офлайн. */
    private Intent recIntent(boolean offline) {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU");
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ru-RU");
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // One result is enough, because pushSpeech reads only index 0.
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, offline);
        // End-of-speech silence windows in milliseconds: 2.5 s of silence ends the utterance, 2 s
        // may end it.
        i.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 2500L);
        i.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 2000L);
        i.putExtra("calling_package", getPackageName());
        return i;
    }

    /** Старт системного распознавания. offline — просим EXTRA_PREFER_OFFLINE;
     *  device — распознаватель на устройстве (Android 12+). */
    private void startSystem(boolean offline, boolean device) {
        endEngines();
        // Stored so that every restart through startListeningSafe keeps the same offline
        // preference.
        sysOffline = offline;
        SpeechRecognizer rec;
        String name;
        try {
            // The device flag applies only from SDK 31. The arguments map to names like this:
            // (false,false) gives system, (true,false) gives system-offline, (true,true) gives
            // ondevice.
            rec = (device && Build.VERSION.SDK_INT >= 31)
                    ? SpeechRecognizer.createOnDeviceSpeechRecognizer(this)
                    : SpeechRecognizer.createSpeechRecognizer(this);
            name = device ? "ondevice" : (offline ? "system-offline" : "system");
        } catch (Exception e) {
            // If creation fails while offline, the session moves to Vosk; online, it reports an
            // error and stops there.
            if (!online()) { fallbackOffline("Распознаватель не запустился"); return; }
            voiceErr("error", "Распознаватель не запустился: " + e.getMessage()); return;
        }
        speech  = rec;
        voiceEngine(name);
        // The listener compares speech with this captured instance, so a recognizer that has been
        // replaced or stopped cannot restart itself.
        final SpeechRecognizer me = rec;
        speech.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) {
                // Tells the page that the microphone is live.
                js("window.__renridexVoiceReady&&window.__renridexVoiceReady()");
            }
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rmsdB) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onEndOfSpeech() {}
            @Override public void onError(int error) {
                if (speech != me || !wantListen) return;   // движок уже сменили или остановили пользователем
                // Первую ошибку клиента пробуем пережить повторным стартом.
                if (error == SpeechRecognizer.ERROR_CLIENT && speechErrors == 0) {
                    speechErrors++;
                    // The counter also makes a second ERROR_CLIENT skip this branch and fall into
                    // the fatal list below.
                    web.postDelayed(() -> { if (speech == me) startListeningSafe(); }, 300);
                    return;
                }
                // Нет разрешения на микрофон — пробовать другой движок бессмысленно.
                if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                    voiceErr("perm", errText(error));
                    endSpeech();
                    return;
                }
                // Тишина и нераспознанная речь — просто продолжаем слушать.
                boolean soft = (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                        || error == SpeechRecognizer.ERROR_NO_MATCH);
                // Language, network, server, client and audio errors are handled as a change of
                // engine or as a counted failure, never as a plain warning.
                boolean fatal = (error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                        || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                        || error == SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT
                        || error == SpeechRecognizer.ERROR_NETWORK
                        || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                        || error == SpeechRecognizer.ERROR_SERVER
                        || error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED
                        || error == SpeechRecognizer.ERROR_CLIENT
                        || error == SpeechRecognizer.ERROR_AUDIO);
                if (fatal) {
                    // Без сети — в Vosk или «нужна модель»; после строго офлайн-попытки —
                    // один прогон онлайн; иначе считаем ошибкой сессии.
                    if (error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                            || error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED)
                        voiceErr("offline_pack", errText(error)); // телефон не знает русский офлайн
                    // Offline: the session moves to Vosk, or ends with need_vosk if no model has
                    // been downloaded.
                    if (!online()) { fallbackOffline(errText(error)); return; }
                    // Example: ERROR_NETWORK during a system-offline session while the network is
                    // back switches once to the online system recognizer. That run has sysOffline
                    // false and does not take this branch again.
                    if (sysOffline) {
                        // был строго офлайн, а сеть уже есть — один прогон в онлайне
                        voiceErr("info", errText(error) + " — пробую онлайн");
                        startSystem(false, false);
                        return;
                    }
                    // Example starting from 0: the first three fatal errors online raise the count
                    // to 1, 2 and 3 and restart; the fourth makes it 4, which is above 3, and ends
                    // dictation.
                    if (++speechErrors > 3) { voiceErr("error", errText(error)); endSpeech(); return; }
                } else if (!soft) {
                    // Other errors, such as a busy recognizer or too many requests, only send a
                    // warning to the page and restart.
                    voiceErr("warn", errText(error));
                } else {
                    // После нескольких тихих ошибок без сети уходим в Vosk
                    if (++speechErrors >= 2) {
                        if (!online() && voskReady()) { fallbackOffline(errText(error)); return; }
                    }
                }
                // A busy recognizer waits 800 ms before the restart, all other errors 250 ms. The
                // restart is skipped if this recognizer has been replaced by then.
                web.postDelayed(() -> { if (speech == me) startListeningSafe(); },
                        error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY ? 800 : 250);
            }
            @Override public void onResults(Bundle results) {
                // A final result resets the counter, is pushed to the page, and listening restarts
                // at once, which gives continuous dictation.
                speechErrors = 0;
                pushSpeech(results, true);
                if (speech == me) startListeningSafe();     // продолжаем диктовку
            }
            @Override public void onPartialResults(Bundle partialResults) {
                pushSpeech(partialResults, false);
            }
            @Override public void onEvent(int eventType, Bundle params) {}
        });
        startListeningSafe();
    }

    /** Старт/рестарт распознавателя с защитой от краша. */
    private void startListeningSafe() {
        if (speech == null) return;
        try {
            // Catches errors from a recognizer that can no longer start, so a failed restart
            // reaches the page as an error instead of crashing the activity.
            speech.startListening(recIntent(sysOffline));
        } catch (Exception e) {
            voiceErr("error", "Не удалось начать запись: " + e.getMessage());
        }
    }

    /** Офлайн Vosk. */
    private void startVosk() {
        // Stops the platform recognizer before Vosk takes the microphone. The engine name is sent
        // even while the model is still loading.
        endEngines();
        voiceEngine("vosk");
        // Модель грузим в фоновом потоке, после готовности запускаем сами.
        if (voskModel == null) {
            // A second call during loading returns. The loader thread starts listening itself when
            // it finishes.
            if (voskLoading) return;
            voskLoading = true;
            voiceErr("info", "Загружаю офлайн-модель…");
            new Thread(() -> {
                try {
                    voskModel = new Model(new File(voskDir(), "model").getAbsolutePath());
                } catch (Throwable t) {
                    // Битая модель — снимаем метку готовности, чтобы её скачали заново
                    voiceErr("error", "Офлайн-модель повреждена, скачайте заново: "
                            + t.getMessage());
                    try { new File(voskDir(), "ok").delete(); } catch (Exception ignored) {}
                }
                // The flag is cleared before posting back. The startVosk called again then finds a
                // loaded model and starts the recognizer; after a failure voskModel stays null and
                // nothing starts. If dictation was stopped meanwhile, the model stays loaded but
                // unused.
                voskLoading = false;
                runOnUiThread(() -> {
                    if (voskModel != null && wantListen) startVosk();
                });
            }).start();
            return;
        }
        try {
            // The recognizer and the audio service use the same 16000 Hz sample rate.
            Recognizer rec = new Recognizer(voskModel, 16000.0f);
            vosk = new SpeechService(rec, 16000.0f);
            vosk.startListening(new org.vosk.android.RecognitionListener() {
                // Vosk hypotheses are JSON. Partial text is in "partial", final text in "text".
                @Override public void onPartialResult(String h) { pushText(jsonField(h, "partial"), false); }
                @Override public void onResult(String h) { pushText(jsonField(h, "text"), true); }
                @Override public void onFinalResult(String h) { pushText(jsonField(h, "text"), true); }
                @Override public void onError(Exception e) {
                    voiceErr("error", "Офлайн-распознавание: " + e.getMessage());
                }
                @Override public void onTimeout() {}
            });
            // The ready hook fires once, right after listening starts, because Vosk has no
            // separate readiness callback here.
            js("window.__renridexVoiceReady&&window.__renridexVoiceReady()");
        } catch (Throwable t) {
            voiceErr("error", "Офлайн-распознавание не запустилось: " + t.getMessage());
        }
    }

    private static String jsonField(String json, String k) {
        // Input that is not JSON, or has no such key, gives an empty string, which pushText then
        // drops.
        try { return new org.json.JSONObject(json).optString(k, ""); }
        catch (Exception e) { return ""; }
    }

    /** Скачать русскую модель с нашего сайта и распаковать. Весь прогресс/статус —
     *  обратно в страничку JS-колбэками window.__renridexVoiceDl(pct,msg). */
    private void downloadVosk() {
        if (dlRunning) return;
        dlRunning = true;
        new Thread(() -> {
            File tmp = null;
            try {
                File dir = voskDir();
                tmp = new File(getCacheDir(), "vosk-ru.zip");
                HttpURLConnection c = (HttpURLConnection)
                        new URL(getString(R.string.site_url) + "/download/vosk-ru.zip").openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
                // -1 when the server sends no length.
                long total = c.getContentLengthLong();
                long got = 0;
                int lastPct = -1;
                try (InputStream in = c.getInputStream();
                     FileOutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        got += n;
                        // The download fills 0–90 % of the bar; unpacking is shown as 92 and
                        // completion as 100. Example: 22,500,000 of 45,000,000 bytes gives
                        // 22,500,000*90/45,000,000 = 45. The long maths avoids overflow. Without a
                        // known length the value stays 0 until unpacking.
                        int pct = total > 0 ? (int) (got * 90 / total) : 0;
                        // The page is called only when the whole-number percent changes, not for
                        // every 64 KB block.
                        if (pct != lastPct) { lastPct = pct;
                            js("window.__renridexVoiceDl&&window.__renridexVoiceDl(" + pct + ",'')"); }
                    }
                }
                // Старую модель убираем только теперь, когда новая скачана
                deleteTree(dir);
                dir.mkdirs();
                // Распаковка в dir/model: первый каталог в путях архива отбрасываем
                js("window.__renridexVoiceDl&&window.__renridexVoiceDl(92,'Распаковка…')");
                File model = new File(dir, "model");
                try (ZipInputStream zin = new ZipInputStream(new FileInputStream(tmp))) {
                    ZipEntry e; byte[] buf = new byte[65536];
                    while ((e = zin.getNextEntry()) != null) {
                        String name = e.getName();
                        int slash = name.indexOf('/');
                        // The first path part is dropped. Example: top/am/final.mdl is written to
                        // model/am/final.mdl, and top/ becomes empty and is skipped.
                        String rel = slash >= 0 ? name.substring(slash + 1) : name;
                        // Any name containing .. is skipped as well.
                        if (rel.isEmpty() || rel.contains("..")) continue;
                        File f = new File(model, rel);
                        if (e.isDirectory()) { f.mkdirs(); continue; }
                        // Parent folders are created for every file, because archives may list
                        // files without their folder entries.
                        f.getParentFile().mkdirs();
                        try (FileOutputStream o = new FileOutputStream(f)) {
                            int n; while ((n = zin.read(buf)) > 0) o.write(buf, 0, n);
                        }
                    }
                }
                tmp.delete(); tmp = null;
                // The ok marker is written last, so an interrupted unpack leaves voskReady false.
                new File(dir, "ok").createNewFile();
                // Resetting the static model forces the next startVosk to load the new files.
                voskModel = null; // пересоберём уже из новых файлов
                js("window.__renridexVoiceDl&&window.__renridexVoiceDl(100,'Готово')");
            } catch (Exception e) {
                // On any failure the partial zip is removed and -1 tells the page about the error.
                // If the old folder was already deleted, its ok marker went with it, so voskReady
                // turns false.
                if (tmp != null) tmp.delete();
                js("window.__renridexVoiceDl&&window.__renridexVoiceDl(-1,'"
                        + q("Не удалось скачать: " + e.getMessage()) + "')");
            }
            // Cleared on both the success and the failure path, so a later request can download
            // again.
            dlRunning = false;
        }).start();
    }

    private static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] cs = f.listFiles();
        // Depth-first, because a folder can only be deleted once it is empty.
        if (cs != null) for (File x : cs) deleteTree(x);
        f.delete();
    }

    /** Диагностика для экрана «Проверить голос». */
    private String voiceStatusJson() {
        // Collects what the voice-check screen shows: network state, SDK, device, microphone
        // permission, the state of each engine, the current engine and the last status.
        JSONObject o = new JSONObject();
        try {
            o.put("online", online());
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            o.put("mic", ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED);
            o.put("system", SpeechRecognizer.isRecognitionAvailable(this));
            o.put("onDevice", onDeviceAvailable());
            o.put("vosk", voskReady());
            o.put("voskLoaded", voskModel != null);
            o.put("downloading", dlRunning);
            o.put("engine", engine);
            o.put("last", lastStatus);
            // Какие службы распознавания видны телефону
            String svc = "";
            try {
                // Lists the packages that provide a speech recognition service, joined with
                // commas. If the query fails, the list is empty.
                List<android.content.pm.ResolveInfo> l = getPackageManager().queryIntentServices(
                        new Intent(android.speech.RecognitionService.SERVICE_INTERFACE), 0);
                for (android.content.pm.ResolveInfo r : l)
                    svc += (svc.isEmpty() ? "" : ", ") + r.serviceInfo.packageName;
            } catch (Exception ignored) {}
            o.put("services", svc);
        } catch (Exception ignored) {}
        // A failure part way leaves the keys added so far, so the page always gets a JSON object.
        return o.toString();
    }

    /** На Android 13+ запускает загрузку офлайн-пакета русского для встроенного
     *  распознавателя, затем открывает голосовые настройки. */
    private void openVoicePack() {
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                if (SpeechRecognizer.isOnDeviceRecognitionAvailable(this)) {
                    // The pack download is started only where an on-device recognizer exists,
                    // before a settings screen is opened.
                    SpeechRecognizer r = SpeechRecognizer.createOnDeviceSpeechRecognizer(this);
                    r.triggerModelDownload(recIntent(true));
                    r.destroy();
                }
            } catch (Exception ignored) {}
        }
        // Пробуем экраны по порядку: голосовые настройки Google, установка языкового
        // пакета, системные настройки голосового ввода, общие настройки.
        Intent[] tries = {
            new Intent().setComponent(new android.content.ComponentName(
                "com.google.android.googlequicksearchbox",
                    "com.google.android.apps.gsa.settingsui.VoiceSearchPreferences")),
            new Intent().setComponent(new android.content.ComponentName(
                "com.google.android.googlequicksearchbox",
                    "com.google.android.voicesearch.greco3.languagepack.InstallActivity")),
            new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS),
            new Intent(Settings.ACTION_SETTINGS),
        };
        // The first intent that starts wins, and the toast shows only then. If every intent
        // throws, nothing opens and no message appears.
        for (Intent t : tries) {
            try {
                t.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(t);
                Toast.makeText(this, "Русский → офлайн-распознавание речи", Toast.LENGTH_LONG).show();
                return;
            } catch (Exception ignored) {}
        }
    }

    private void pushSpeech(Bundle results, boolean finalResult) {
        if (results == null) return;
        // Recognizer results are lists ordered by confidence. Only the first item is sent.
        ArrayList<String> m = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (m == null || m.isEmpty()) return;
        pushText(m.get(0), finalResult);
    }

    private void endEngines() {
        if (speech != null) {
            // Each field is set to null before its engine is stopped, so late callbacks from the
            // old engine see speech != me and do nothing. Each stop step is tried separately, so
            // one failure does not skip the rest.
            SpeechRecognizer s = speech; speech = null;
            try { s.stopListening(); } catch (Exception ignored) {}
            try { s.cancel(); } catch (Exception ignored) {}
            try { s.destroy(); } catch (Exception ignored) {}
        }
        if (vosk != null) {
            SpeechService v = vosk; vosk = null;
            try { v.stop(); } catch (Exception ignored) {}
            try { v.shutdown(); } catch (Exception ignored) {}
        }
    }

    private void endSpeech() {
        // Clears wantListen first, so no callback or loader restarts an engine after this.
        wantListen = false;
        endEngines();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Contact picks are routed before the file check, whatever fileCb holds.
        if (requestCode == REQ_CONTACT_PICK) { onContactPicked(resultCode, data); return; }
        if (requestCode == REQ_FILE && fileCb != null) {
            Uri[] res = null;
            if (resultCode == RESULT_OK && data != null) {
                // Several picked images come back as clip data and a single image as getData.
                if (data.getClipData() != null) {
                    int n = data.getClipData().getItemCount();
                    res = new Uri[n];
                    for (int i = 0; i < n; i++) res[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data.getData() != null) {
                    res = new Uri[]{ data.getData() };
                }
            }
            // A cancel or an empty result passes null, which closes the page's file input with no
            // files.
            fileCb.onReceiveValue(res);
            fileCb = null;
            return;
        }
    }

    /** Сохранить текстовый файл (CSV и т.п.) и сразу открыть/передать дальше. */
    private void saveDownload(String name, String text, String mime) {
        // Text is encoded as UTF-8 before the shared byte path.
        saveBytes(name, text.getBytes(java.nio.charset.StandardCharsets.UTF_8), mime);
    }

    /** Сохраняет байты в Загрузки и на Android 10+ предлагает открыть/отправить файл. */
    private void saveBytes(String name, byte[] bytes, String mime) {
        try {
            Uri uri;
            // From SDK 29 the file goes into the Downloads collection through MediaStore, and its
            // content URI can be shared with other apps.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                try (java.io.OutputStream os = getContentResolver().openOutputStream(uri)) {
                    os.write(bytes);
                }
            } else {
                File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
                try (FileOutputStream os = new FileOutputStream(f)) { os.write(bytes); }
                uri = null;   // до Android 10 ссылку на файл дальше не передаём
            }
            Toast.makeText(this, "Сохранено в Загрузки: " + name, Toast.LENGTH_LONG).show();
            if (uri == null) return;
            Intent open = new Intent(Intent.ACTION_VIEW);
            open.setDataAndType(uri, mime);
            open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mime);
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // A share chooser with a viewer added as an extra first option. Both intents grant
            // read access to the URI.
            Intent ch = Intent.createChooser(send, name);
            ch.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ open });
            try { startActivity(ch); } catch (Exception ignored) {}
        } catch (Exception e) {
            Toast.makeText(this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Main-thread handler for the delayed update check and for posting the banner back from the
     * check thread.
     */
    private final android.os.Handler updH = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * The banner view. It keeps its value after the banner is removed, so one activity shows the
     * banner at most once.
     */
    private android.view.View updBanner;
    /**
     * Static, so Skip lasts until the process ends, including across activity recreation.
     */
    private static boolean updateSkippedThisSession = false;

    @Override
    protected void onDestroy() {
        try {
            if (netCb != null) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                // The callback was registered in onCreate, and unregistering it stops reloads
                // after the activity is gone.
                cm.unregisterNetworkCallback(netCb);
            }
        } catch (Exception ignored) {}
        // Stops every speech engine and clears wantListen, so no restart runs on a destroyed
        // activity.
        endSpeech();
        super.onDestroy();
    }

    /**
     * Network callback registered in onCreate; it may be null if registration threw.
     */
    private ConnectivityManager.NetworkCallback netCb;

    private void requestNeeded() {
        ArrayList<String> need = new ArrayList<>();
        need.add(Manifest.permission.READ_CONTACTS);
        need.add(Manifest.permission.READ_CALL_LOG);
        need.add(Manifest.permission.RECORD_AUDIO);
        // Notification permission is runtime-only from SDK 33.
        if (Build.VERSION.SDK_INT >= 33) need.add(Manifest.permission.POST_NOTIFICATIONS);
        ArrayList<String> missing = new ArrayList<>();
        // Only permissions that are still missing are requested. When all are granted, no dialog
        // appears.
        for (String p : need)
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED)
                missing.add(p);
        if (!missing.isEmpty()) {
            // Records that the contacts prompt was shown, which pickContactFlow needs to recognise
            // a permanent denial.
            if (missing.contains(Manifest.permission.READ_CONTACTS)) markContactsAsked();
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQ);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // Contacts result: the picker opens if access was granted; otherwise the denial dialog
        // appears.
        if (code == REQ_CONTACTS) {
            if (hasContactsPerm()) launchContactPicker();
            else contactsDeniedDialog();
            return;
        }
        if (code == REQ_MIC) {
            boolean ok = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
            // Dictation resumes only if it was waiting for this prompt. A denial tells the page
            // with code perm.
            if (ok && pendingListen) beginSpeech();
            else if (!ok) voiceErr("perm", "");
            pendingListen = false;
            return;
        }
        if (code != REQ) return;
        // For the startup batch, only a missing call log gets a toast.
        boolean logOk = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED;
        if (!logOk)
            Toast.makeText(this,
                    "Без журнала вызовов номера с входящих не подставятся", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        String cur = web != null ? web.getUrl() : null;
        // On the offline shell, Back leaves the activity instead of walking back through the page
        // history.
        if (cur != null && cur.startsWith("file:///android_asset/")) {
            super.onBackPressed();
        } else if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Проверка новой версии APK на сервере (/api/app/android-version). Если remote.versionCode
     * больше локального — показываем баннер с кнопкой "Обновить" (открывает ссылку на APK во
     * внешнем приложении). После «Пропустить» баннер не показывается до перезапуска процесса.
     */
    private void checkForUpdate() {
        // After Skip, no network check is made for the rest of the process.
        if (updateSkippedThisSession) return;
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection)
                        new URL(getString(R.string.site_url) + "/api/app/android-version").openConnection();
                // Eight-second timeouts, and no cache, so a new version is seen at once.
                c.setConnectTimeout(8000); c.setReadTimeout(8000); c.setUseCaches(false);
                java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                try {
                    // A non-200 reply ends the check quietly. The finally block still disconnects.
                    if (c.getResponseCode() != 200) return;
                    try (InputStream in = c.getInputStream()) {
                        byte[] b = new byte[4096]; int n;
                        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                    }
                } finally { c.disconnect(); }
                JSONObject j = new JSONObject(bo.toString("UTF-8"));
                // A reply without versionCode is read as 0.
                long remote = j.optLong("versionCode", 0);
                long local = PackageInfoCompat.getLongVersionCode(
                        getPackageManager().getPackageInfo(getPackageName(), 0));
                // The banner appears only when the server code is strictly greater, so an equal
                // code shows nothing.
                if (remote <= local) return;
                // Without a url field, a fixed APK path on the site is used.
                String url = j.optString("url", getString(R.string.site_url) + "/download/podelam.apk");
                String name = j.optString("versionName", "");
                // Posted to the main thread, because views can only be built there.
                updH.post(() -> showUpdateBanner(url, name));
            } catch (Exception ignored) {}
        }).start();
    }

    private void showUpdateBanner(String url, String versionName) {
        // Skips a finishing activity, a skip chosen after the check started, and a banner that is
        // already shown.
        if (isFinishing() || updateSkippedThisSession || updBanner != null) return;
        // Sizes are dp times density. Example: at density 2.0, the 18 dp padding is 36 px.
        float d = getResources().getDisplayMetrics().density;
        // Нижняя плашка поверх WebView
        android.widget.LinearLayout card = new android.widget.LinearLayout(this);
        card.setOrientation(android.widget.LinearLayout.VERTICAL);
        card.setPadding((int)(18*d), (int)(16*d), (int)(18*d), (int)(12*d));
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(0xFFFFFFFF); bg.setCornerRadius(16*d); bg.setStroke((int)d, 0x22000000);
        // Clickable, so taps on the card are not passed on to the WebView below.
        card.setBackground(bg); card.setElevation(10*d); card.setClickable(true);

        android.widget.TextView t1 = new android.widget.TextView(this);
        t1.setText("Обновить приложение");
        t1.setTextColor(0xFF2A241E); t1.setTextSize(18); t1.setTypeface(null, android.graphics.Typeface.BOLD);
        card.addView(t1);

        android.widget.TextView t2 = new android.widget.TextView(this);
        t2.setText("Вышла новая версия ПоДелам" + (versionName.isEmpty() ? "" : " " + versionName) +
                ". Обновите, чтобы получить исправления и новые функции.");
        t2.setTextColor(0xFF5A5148); t2.setTextSize(14);
        t2.setPadding(0, (int)(6*d), 0, (int)(10*d));
        card.addView(t2);

        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        row.setGravity(android.view.Gravity.END);
        android.widget.Button later = new android.widget.Button(this, null, android.R.attr.borderlessButtonStyle);
        later.setText("Пропустить"); later.setAllCaps(false);
        later.setTextColor(0xFF7A7068);
        android.widget.Button now = new android.widget.Button(this, null, android.R.attr.borderlessButtonStyle);
        now.setText("Обновить"); now.setAllCaps(false); now.setTextColor(0xFFFFFFFF);
        android.graphics.drawable.GradientDrawable nb = new android.graphics.drawable.GradientDrawable();
        nb.setColor(0xFF2A241E); nb.setCornerRadius(10*d);
        now.setBackground(nb);
        now.setPadding((int)(20*d), 0, (int)(20*d), 0);
        row.addView(later);
        android.widget.LinearLayout.LayoutParams nlp = new android.widget.LinearLayout
                .LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        nlp.leftMargin = (int)(8*d); row.addView(now, nlp);
        card.addView(row);

        // Skip sets the static flag, so neither this activity nor a recreated one shows the banner
        // again while the process lives.
        later.setOnClickListener(v -> { updateSkippedThisSession = true; hideUpdateBanner(); });
        now.setOnClickListener(v -> {
            try {
                // Opens the APK link in an outside app. The banner hides whether or not that
                // worked.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Toast.makeText(this, "Скачивание обновления…", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show();
            }
            hideUpdateBanner();
        });

        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM);
        lp.setMargins((int)(12*d), 0, (int)(12*d), (int)(16*d));
        card.setAlpha(0f);
        // Added over the whole content at the bottom and faded in from alpha 0.
        addContentView(card, lp);
        this.updBanner = card;
        card.animate().alpha(1f).setDuration(250).start();
    }

    private void hideUpdateBanner() {
        android.view.View v = this.updBanner;
        if (v == null) return;
        v.animate().alpha(0f).setDuration(200).withEndAction(() -> {
            android.view.ViewParent p = v.getParent();
            // Removed from its parent only after the fade ends.
            if (p instanceof android.view.ViewGroup) ((android.view.ViewGroup) p).removeView(v);
        }).start();
    }

    public class Bridge {
        @JavascriptInterface public String getVersion() {
            // An empty string if the package info cannot be read.
            try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
            catch (Exception e) { return ""; }
        }
        @JavascriptInterface
        public void getPushToken() {
            try {
                // The token arrives asynchronously, and the page gets it through
                // window.onPushToken.
                com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(t -> {
                            String tok = t.isSuccessful() ? t.getResult() : null;
                            // On success the token is cached in the push preferences. On failure
                            // the cached token is sent, or an empty string if there is none.
                            if (tok == null) tok = getSharedPreferences("push", MODE_PRIVATE).getString("token", "");
                            else getSharedPreferences("push", MODE_PRIVATE).edit().putString("token", tok).apply();
                            js("window.onPushToken && window.onPushToken('" + q(tok) + "')");
                        });
            } catch (Exception e) { js("window.onPushToken && window.onPushToken('')"); }
        }
        @JavascriptInterface public void syncReminders(String json) {
            // Намеренно ничего не делает.
        }
        @JavascriptInterface
        public boolean hasCallLog() {
            // Read-only check the page can make before it asks for recent calls.
            return ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_CALL_LOG)
                    == PackageManager.PERMISSION_GRANTED;
        }

        @JavascriptInterface
        public boolean hasContacts() { return hasContactsPerm(); }

        @JavascriptInterface
        public void pickContact() {
            // The permission checks and the dialog must run on the UI thread.
            runOnUiThread(() -> pickContactFlow());
        }

        @JavascriptInterface
        public void requestCallLog() {
            // Asks only for the startup permissions that are still missing. If all are granted,
            // nothing happens.
            runOnUiThread(() -> requestNeeded());
        }

        @JavascriptInterface public void scheduleReminder(String id, String iso, String name, String work, String address) {
            long when;
            // The value must be an ISO-8601 instant that Instant.parse accepts. A bad value or a
            // time at or before the epoch is ignored without any message.
            try { when = Instant.parse(iso).toEpochMilli(); } catch (Exception e) { when = 0; }
            if (when <= 0) return;
            ReminderStore.scheduleOne(MainActivity.this, id, when, name, work, address);
        }

        @JavascriptInterface public void reconcileReminders(String json) {
            // Сверка выставленных напоминаний с переданным из страницы списком.
            ReminderStore.reconcile(MainActivity.this, json);
        }
        @JavascriptInterface public void cancelReminder(String id) {
            ReminderStore.cancelOne(MainActivity.this, id);
        }
        @JavascriptInterface
        public void saveFile(String name, String text, String mime) {
            // A null text saves an empty file, and a null mime defaults to text/csv.
            runOnUiThread(() -> saveDownload(name, text == null ? "" : text,
                    mime == null ? "text/csv" : mime));
        }
        @JavascriptInterface
        public void saveFileBase64(String name, String b64, String mime) {
            byte[] data;
            // Invalid Base64 still saves a file, but an empty one.
            try { data = android.util.Base64.decode(b64 == null ? "" : b64, android.util.Base64.DEFAULT); }
            catch (Exception e) { data = new byte[0]; }
            final byte[] fData = data;
            runOnUiThread(() -> saveBytes(name, fData,
                    mime == null ? "application/octet-stream" : mime));
        }
        @JavascriptInterface
        public void notifyNow(String title, String body) {
            ReminderReceiver.ping(MainActivity.this, title, body);
        }

        @JavascriptInterface
        public void startListen() {
            runOnUiThread(() -> beginSpeech());
        }

        @JavascriptInterface
        public void openVoiceSettings() {
            runOnUiThread(() -> openVoicePack());
        }

        @JavascriptInterface
        public String voiceStatus() { return voiceStatusJson(); }

        /**
         * Returns at once, because downloadVosk runs on its own thread and reports through
         * window.__renridexVoiceDl.
         */
        @JavascriptInterface
        public void downloadVoiceModel() { downloadVosk(); }

        @JavascriptInterface
        public void useVoiceEngine(String e) {
            // Ручное переключение на Vosk, если модель скачана.
            runOnUiThread(() -> {
                // Only vosk is accepted, and only with a downloaded model. Any other value does
                // nothing.
                if ("vosk".equals(e) && voskReady()) { endEngines(); wantListen = true; startVosk(); }
            });
        }

        @JavascriptInterface
        public boolean hasMic() {
            return ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
        }

        @JavascriptInterface
        public void stopListen() {
            runOnUiThread(() -> endSpeech());
        }

        @JavascriptInterface public String getRecentCalls() {
            // Without permission the page gets an empty JSON array instead of an error.
            if (!hasCallLog()) return "[]";
            JSONArray arr = new JSONArray();
            try (Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{ CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                                  CallLog.Calls.TYPE, CallLog.Calls.DATE },
                    null, null, CallLog.Calls.DATE + " DESC")) {
                int n = 0;
                // At most 40 rows. Rows with a blank number are skipped and do not count toward
                // the limit.
                while (c != null && c.moveToNext() && n < 40) {
                    String num = c.getString(0); if (num == null || num.trim().isEmpty()) continue;
                    JSONObject row = new JSONObject();
                    row.put("phone", num);
                    row.put("name", c.getString(1) != null ? c.getString(1) : "");
                    int t = c.getInt(2);
                    // Call types map to in, missed and out; every other type is other.
                    row.put("type", t == CallLog.Calls.INCOMING_TYPE ? "in"
                            : t == CallLog.Calls.MISSED_TYPE ? "missed"
                            : t == CallLog.Calls.OUTGOING_TYPE ? "out" : "other");
                    row.put("at", c.getLong(3));
                    arr.put(row); n++;
                }
            } catch (Exception e) {}
            // A query failure returns the rows collected so far.
            return arr.toString();
        }
    }

    // ── Контакты телефона ──

    private boolean hasContactsPerm() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Запомнить, что пользователь уже видел системный запрос контактов — отличаем
     *  «запрещено навсегда» (повторно не покажется, нужны Настройки) от «ещё не
     *  спрашивали». */
    private void markContactsAsked() {
        // Stored in the perm preferences and never cleared.
        getSharedPreferences("perm", MODE_PRIVATE).edit().putBoolean("contactsAsked", true).apply();
    }

    private void pickContactFlow() {
        if (hasContactsPerm()) { launchContactPicker(); return; }
        boolean asked = getSharedPreferences("perm", MODE_PRIVATE).getBoolean("contactsAsked", false);
        boolean mayAsk = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS);
        // Example: never asked means asked is false, so the system prompt is shown. If asked is
        // true and no rationale is allowed, the system would not prompt again, so the Settings
        // dialog appears instead.
        if (asked && !mayAsk) { contactsDeniedDialog(); return; }
        markContactsAsked();
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_CONTACTS }, REQ_CONTACTS);
    }

    private void contactsDeniedDialog() {
        // Treated as permanent when the prompt was shown before and the system no longer allows a
        // rationale. Only then does the dialog offer Settings.
        boolean forever = getSharedPreferences("perm", MODE_PRIVATE).getBoolean("contactsAsked", false)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS);
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("Нужен доступ к контактам")
                .setMessage(forever
                        ? "Доступ к контактам запрещён. Откройте настройки приложения → Разрешения → Контакты → Разрешить."
                        : "Без доступа к контактам выбрать номер из телефонной книги нельзя.")
                .setNegativeButton("Отмена", null);
        if (forever) {
            b.setPositiveButton("Открыть настройки", (d, w) -> {
                try {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception ignored) {}
            });
        } else {
            // Not permanent: a new system request, recorded as asked before it is shown.
            b.setPositiveButton("Разрешить", (d, w) -> {
                markContactsAsked();
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_CONTACTS }, REQ_CONTACTS);
            });
        }
        b.show();
    }

    /** Открыть системную контактную книгу; выбранный номер уйдёт в страницу. */
    private void launchContactPicker() {
        try {
            // Picking from phone rows returns a URI for one number, which onContactPicked reads
            // directly.
            Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(i, REQ_CONTACT_PICK);
        } catch (Exception e) {
            Toast.makeText(this, "Не удалось открыть контакты", Toast.LENGTH_SHORT).show();
        }
    }

    private void onContactPicked(int resultCode, Intent data) {
        // A cancel or an empty result does nothing.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        String phone = "", name = "";
        try (Cursor c = getContentResolver().query(data.getData(),
                new String[]{ ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                phone = c.getString(0) == null ? "" : c.getString(0);
                name = c.getString(1) == null ? "" : c.getString(1);
            }
        } catch (Exception ignored) {}
        // A contact row without a number only shows a toast; the page is not called.
        if (phone.isEmpty()) { Toast.makeText(this, "У контакта нет номера", Toast.LENGTH_SHORT).show(); return; }
        // JSONObject.quote превращает номер и имя в безопасные строковые литералы JS.
        js("window.__renridexContactPicked&&window.__renridexContactPicked("
                + JSONObject.quote(phone) + "," + JSONObject.quote(name) + ")");
    }
}
