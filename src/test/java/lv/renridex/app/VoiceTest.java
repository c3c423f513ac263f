/*
 * Tests dictation through MainActivity.Bridge. startListen picks an engine from the mic
 * permission, the network state, whether a recognition service is installed and whether on-device
 * recognition has Russian. It then reports the chosen engine, partial and final text, and errors
 * to the page as JavaScript calls. The helpers set each of these conditions through Robolectric
 * shadows, and BridgeTest.lastJs returns the latest script the page received. The last test
 * fetches the offline Vosk model from a local SiteServer mapped over the site's https URLs, then
 * checks unpacking, the "ok" marker, a broken model and a 404.
 */
package lv.renridex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognitionSupport;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    /** The app with the mic granted, the network on or off and a recognition service or none. */
    static MainActivity app(boolean online, boolean service) {
        MainActivity a = MainActivityTest.launch();
        BridgeTest.grant(a, Manifest.permission.RECORD_AUDIO);
        net(a, online);
        if (service) service(a);
        return a;
    }

    static void service(MainActivity a) {
        // Registering a ResolveInfo for RecognitionService.SERVICE_INTERFACE makes a recognition
        // service appear installed. Its package name is what voiceStatus later reports under
        // "services".
        ResolveInfo r = new ResolveInfo();
        r.serviceInfo = new ServiceInfo();
        r.serviceInfo.packageName = "com.example.speech";
        r.serviceInfo.name = "com.example.speech.Service";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognitionService.SERVICE_INTERFACE), r);
    }

    static void net(MainActivity a, boolean online) {
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // Online means both INTERNET and VALIDATED on the active network. Offline is a
        // capabilities object with neither, not a missing network.
        NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(c).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), c);
    }

    static ShadowSpeechRecognizer latest() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    static Bundle said(String text) {
        // Builds the Bundle a recognizer passes to its listener: RESULTS_RECOGNITION holding a
        // single candidate.
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return b;
    }

    @Test
    public void dictationListensWithTheSystemRecognizerOnlineAndHandsTextToThePage() throws Exception {
        MainActivity a = app(true, true);
        MainActivity.Bridge bridge = a.new Bridge();
        assertTrue(bridge.hasMic());
        // With network and a service present, the system recognizer is used, asked for ru-RU and
        // told not to prefer offline recognition.
        bridge.startListen();
        assertEquals("window.__renridexVoiceEngine&&window.__renridexVoiceEngine('system')", BridgeTest.lastJs(a));
        Intent i = latest().getLastRecognizerIntent();
        assertEquals("ru-RU", i.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertFalse(i.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true));
        // Partial text goes to __renridexVoice with false and final text with true, so the page
        // can tell interim words from a finished phrase.
        latest().triggerOnPartialResults(said("добрый"));
        assertEquals("window.__renridexVoice&&window.__renridexVoice('добрый',false)", BridgeTest.lastJs(a));
        latest().triggerOnResults(said("добрый день"));
        assertEquals("window.__renridexVoice&&window.__renridexVoice('добрый день',true)", BridgeTest.lastJs(a));
        JSONObject status = new JSONObject(bridge.voiceStatus());
        assertEquals("system", status.getString("engine"));
        assertTrue(status.getBoolean("online"));
        assertEquals("com.example.speech", status.getString("services"));
        bridge.stopListen();
        BridgeTest.lastJs(a);
        assertTrue(latest().isDestroyed());
    }

    /** The user answers the app's last permission request with the same result for all. */
    static String[] answer(MainActivity a, int result) {
        // Android's requestPermissions starts an activity for result that carries the permission
        // names, so the reply is built with the same extras plus one result for each name.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, result);
        // On a grant, the permissions are granted on the shadow first, so a check made while
        // handling the result already sees them.
        if (result == PackageManager.PERMISSION_GRANTED) BridgeTest.grant(a, names);
        shadowOf(a).receiveResult(ask, MainActivity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return names;
    }

    @Test
    public void micIsAskedForFirstAndARefusalReachesThePage() {
        // Built without app(), so the mic is not pre-granted. The activity asks for permissions as
        // it starts, and that first request is refused.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer(a, PackageManager.PERMISSION_DENIED);          // the request at start
        MainActivity.Bridge bridge = a.new Bridge();
        assertFalse(bridge.hasMic());
        bridge.startListen();
        BridgeTest.lastJs(a);
        // Without the mic, startListen asks for RECORD_AUDIO alone, and a refusal reaches the page
        // as error kind 'perm'.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                answer(a, PackageManager.PERMISSION_DENIED));
        assertEquals("window.__renridexVoiceErr&&window.__renridexVoiceErr('perm','')", BridgeTest.lastJs(a));

        net(a, true);
        service(a);
        bridge.startListen();
        BridgeTest.lastJs(a);
        // Now that network and a service exist, granting at this prompt continues straight into
        // listening with the system engine.
        answer(a, PackageManager.PERMISSION_GRANTED);
        assertTrue(bridge.hasMic());
        assertEquals("window.__renridexVoiceEngine&&window.__renridexVoiceEngine('system')", BridgeTest.lastJs(a));
    }

    @Test
    public void withoutNetworkOnDeviceComesFirstThenOfflineSystemThenTheModelIsAskedFor() {
        // With no on-device recognition, these cases run in order. Online with no service gives
        // 'unavailable'. Offline with no service asks for the model with 'need_vosk'. Offline with
        // a service falls back to 'system-offline'.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        MainActivity e = app(true, false);
        e.new Bridge().startListen();
        assertTrue(BridgeTest.lastJs(e).contains("__renridexVoiceErr('unavailable'"));
        MainActivity d = app(false, false);
        d.new Bridge().startListen();
        assertTrue(BridgeTest.lastJs(d).contains("__renridexVoiceErr('need_vosk'"));
        MainActivity c = app(false, true);
        c.new Bridge().startListen();
        assertEquals("window.__renridexVoiceEngine&&window.__renridexVoiceEngine('system-offline')", BridgeTest.lastJs(c));

        // With on-device recognition available, the choice waits for the support query. If ru-RU
        // is installed, the engine is 'ondevice' with PREFER_OFFLINE set. If ru-RU is only
        // supported, the page gets 'need_vosk' and a model download intent is issued.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        MainActivity a = app(false, true);
        a.new Bridge().startListen();
        BridgeTest.lastJs(a);
        latest().triggerSupportResult(new RecognitionSupport.Builder()
                .setInstalledOnDeviceLanguages(List.of("ru-RU")).build());
        assertEquals("window.__renridexVoiceEngine&&window.__renridexVoiceEngine('ondevice')", BridgeTest.lastJs(a));
        assertTrue(latest().getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));

        MainActivity b = app(false, true);
        b.new Bridge().startListen();
        BridgeTest.lastJs(b);
        latest().triggerSupportResult(new RecognitionSupport.Builder()
                .setSupportedOnDeviceLanguages(List.of("ru-RU")).build());
        assertTrue(BridgeTest.lastJs(b).contains("__renridexVoiceErr('need_vosk'"));
        assertNotNull(latest().getLatestModelDownloadIntent());   // the Russian pack is being fetched
    }

    @Test
    public void recognizerErrorsAreRetriedSwitchedOrReported() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        MainActivity a = app(true, true);
        a.new Bridge().startListen();
        BridgeTest.lastJs(a);
        // A busy recognizer is only a 'warn' with a message. Missing permissions are reported as
        // 'perm' and end the session, destroying the recognizer.
        latest().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        assertEquals("window.__renridexVoiceErr&&window.__renridexVoiceErr('warn','Распознаватель занят')",
                BridgeTest.lastJs(a));
        latest().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertTrue(BridgeTest.lastJs(a).contains("__renridexVoiceErr('perm'"));
        assertTrue(latest().isDestroyed());

        MainActivity b = app(false, true);           // strictly offline first …
        b.new Bridge().startListen();
        BridgeTest.lastJs(b);
        // This recognizer is kept so the error can be raised on it after the network returns.
        // ERROR_LANGUAGE_UNAVAILABLE then switches to a new online system recognizer, which
        // assertNotSame confirms.
        ShadowSpeechRecognizer offline = latest();
        net(b, true);                                // … then the network is back
        offline.triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
        assertEquals("window.__renridexVoiceEngine&&window.__renridexVoiceEngine('system')", BridgeTest.lastJs(b));
        assertNotSame(offline, latest());

        MainActivity c = app(false, true);
        c.new Bridge().startListen();
        BridgeTest.lastJs(c);
        // A network error during offline recognition sends the page to the offline model with
        // 'need_vosk'.
        latest().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertTrue(BridgeTest.lastJs(c).contains("__renridexVoiceErr('need_vosk','Нет интернета"));
    }

    @Test
    public void voiceModelDownloadsAndUnpacksAndABrokenModelIsReported() throws Exception {
        SiteServer site = SiteServer.start(new File("stubs/site/www"), 0);
        SiteServer.mapSite(site.url());
        MainActivity a = app(true, true);
        MainActivity.Bridge bridge = a.new Bridge();
        bridge.downloadVoiceModel();
        // The download runs in the background and reports progress as __renridexVoiceDl(percent,
        // text), with 100 marking completion, so the looper is run until that call appears.
        AppStart.idleUntil(() -> String.valueOf(BridgeTest.lastJs(a)).contains("__renridexVoiceDl(100,'Готово')"));
        assertEquals("window.__renridexVoiceDl&&window.__renridexVoiceDl(100,'Готово')", BridgeTest.lastJs(a));
        // The archive is unpacked into vosk-ru/model under the files dir next to an "ok" marker,
        // after which voiceStatus reports vosk as true.
        File model = new File(a.getFilesDir(), "vosk-ru/model");
        assertTrue(new File(model, "conf/model.conf").isFile());
        assertTrue(new File(a.getFilesDir(), "vosk-ru/ok").exists());
        assertTrue(new JSONObject(bridge.voiceStatus()).getBoolean("vosk"));

        bridge.useVoiceEngine("vosk");           // the stand-in's model is a placeholder
        // Loading the model fails, so the page is told the model is damaged and the "ok" marker is
        // deleted.
        AppStart.idleUntil(() -> String.valueOf(BridgeTest.lastJs(a)).contains("повреждена"));
        assertTrue(BridgeTest.lastJs(a).contains("__renridexVoiceErr('error','Офлайн-модель повреждена"));
        assertFalse(new File(a.getFilesDir(), "vosk-ru/ok").exists());
        site.stop();

        // An empty served folder makes the zip request return 404. That is reported as progress
        // -1, with the HTTP status in the message.
        SiteServer empty = SiteServer.start(Files.createTempDirectory("www").toFile(), 0);
        SiteServer.mapSite(empty.url());
        bridge.downloadVoiceModel();
        AppStart.idleUntil(() -> String.valueOf(BridgeTest.lastJs(a)).contains("(-1,"));
        assertEquals("window.__renridexVoiceDl&&window.__renridexVoiceDl(-1,'Не удалось скачать: HTTP 404')",
                BridgeTest.lastJs(a));
        empty.stop();
    }
}
