/*
 * Tests MainActivity's Bridge by calling its methods directly on a launched activity and reading
 * what Robolectric's shadows recorded: content-resolver inserts and streams, started intents,
 * permission requests, toasts, dialogs and the last script evaluated in the WebView. Rows answers
 * contacts and call-log queries. It is registered under the real authority, and each test sets its
 * static cursor before the call that reads it. Permissions start out denied and are granted
 * through the application shadow partway through a test, so both branches of a check are covered.
 */
package lv.renridex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /** A provider that answers every query with the rows set last. */
    public static class Rows extends ContentProvider {
        /**
         * Null until a test sets it, and query then returns null. It is static, so it must be set
         * after the provider is registered and before the bridge call that queries it.
         */
        static MatrixCursor next;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return next; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static void grant(MainActivity a, String... perms) {
        shadowOf(a.getApplication()).grantPermissions(perms);
    }

    /**
     * Idles the main looper first, so a posted callback that evaluates script has run before the
     * last script is read.
     */
    static String lastJs(MainActivity a) {
        ShadowLooper.idleMainLooper();
        return shadowOf((WebView) a.findViewById(R.id.web)).getLastEvaluatedJavascript();
    }

    @Test
    public void savedFilesLandInDownloadsAndAreOfferedToShare() throws Exception {
        MainActivity a = MainActivityTest.launch();
        ShadowContentResolver cr = shadowOf(a.getContentResolver());
        // The first save is expected at row 1 and the second at row 2. So text receives the CSV
        // bytes, and bad collects anything written for the second save.
        ByteArrayOutputStream text = new ByteArrayOutputStream(), bad = new ByteArrayOutputStream();
        cr.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), text);
        cr.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/2"), bad);
        // Bridge is an inner class and needs an activity instance, the same one whose WebView
        // carries it.
        MainActivity.Bridge bridge = a.new Bridge();
        // The mime type is passed as null, yet the insert is expected to carry text/csv, so the
        // type comes from the .csv name. RELATIVE_PATH puts the file in the public Download
        // folder.
        bridge.saveFile("jobs.csv", "id;адрес", null);
        ShadowLooper.idleMainLooper();
        ContentValues v = cr.getInsertStatements().get(0).getContentValues();
        assertEquals("jobs.csv", v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("text/csv", v.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Download", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("id;адрес", text.toString("UTF-8"));
        assertEquals("Сохранено в Загрузки: jobs.csv", ShadowToast.getTextOfLatestToast());
        // After saving, a chooser wraps a send intent whose EXTRA_STREAM is the inserted row's
        // URI, so the saved file itself is what gets shared.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // This payload is not valid Base64. The row for a.pdf is still inserted, but bad stays
        // empty, so a payload that fails to decode writes no bytes to the file.
        bridge.saveFileBase64("a.pdf", "QUJD=x", "application/pdf");
        ShadowLooper.idleMainLooper();
        assertEquals("a.pdf", cr.getInsertStatements().get(1).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(0, bad.size());
    }

    @Test
    public void pickedContactGoesToThePageAndOneWithoutNumberGivesAToast() {
        MainActivity a = MainActivityTest.launch();
        MainActivity.Bridge bridge = a.new Bridge();
        // The answer follows the permission state when the method is called, not the state at
        // launch.
        assertFalse(bridge.hasContacts());
        grant(a, Manifest.permission.READ_CONTACTS);
        assertTrue(bridge.hasContacts());
        // Registers Rows under the contacts authority, so the lookup done after the pick result is
        // answered with Rows.next.
        Robolectric.buildContentProvider(Rows.class).create(ContactsContract.AUTHORITY);
        bridge.pickContact();
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.getData());
        // The id in this data-row URI does not matter, because Rows ignores the URI.
        Intent picked = new Intent().setData(Uri.parse("content://com.android.contacts/data/5"));

        // data1 holds the phone number in phone data rows. The name contains double quotes to
        // check the escaping in the script.
        Rows.next = new MatrixCursor(new String[]{"data1", "display_name"});
        Rows.next.addRow(new Object[]{"+371 2000 0000", "Анна \"Б\""});
        shadowOf(a).receiveResult(pick, MainActivity.RESULT_OK, picked);
        // The script calls the page's callback only if it is defined. Number and name are passed
        // as JSON string literals, so the quotes in the name arrive as \" and cannot end the
        // literal early.
        assertEquals("window.__renridexContactPicked&&window.__renridexContactPicked("
                + "\"+371 2000 0000\",\"Анна \\\"Б\\\"\")", lastJs(a));

        Rows.next = new MatrixCursor(new String[]{"data1", "display_name"});
        // A picked contact with a null number gives only a toast.
        Rows.next.addRow(new Object[]{null, "Без номера"});
        shadowOf(a).receiveResult(pick, MainActivity.RESULT_OK, picked);
        assertEquals("У контакта нет номера", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactsDeniedForeverLeadsToTheAppSettings() {
        // Contacts were requested at launch and not granted. So pickContact shows a dialog instead
        // of the picker, and its positive button opens this package's details screen in system
        // settings.
        MainActivity a = MainActivityTest.launch();   // start asked for contacts already
        a.new Bridge().pickContact();
        ShadowLooper.idleMainLooper();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Нужен доступ к контактам", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:lv.renridex.app", settings.getDataString());
    }

    @Test
    public void callLogPermissionIsAskedAgainOnRequest() {
        MainActivity a = MainActivityTest.launch();
        MainActivity.Bridge bridge = a.new Bridge();
        assertFalse(bridge.hasCallLog());
        // Grants every launch permission except the call log, so the request that follows can only
        // be for the call log, and the assertion checks it asks for exactly that one.
        grant(a, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        bridge.requestCallLog();
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[]{Manifest.permission.READ_CALL_LOG},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        grant(a, Manifest.permission.READ_CALL_LOG);
        assertTrue(bridge.hasCallLog());
    }

    @Test
    public void recentCallsAreUpToFortyWithTheirTypesAndNoneWithoutPermission() throws Exception {
        MainActivity a = MainActivityTest.launch();
        MainActivity.Bridge bridge = a.new Bridge();
        // With no permission the result is the empty JSON array, not null or an error.
        assertEquals("[]", bridge.getRecentCalls());
        grant(a, Manifest.permission.READ_CALL_LOG);
        Robolectric.buildContentProvider(Rows.class).create(CallLog.AUTHORITY);
        // Traced: 49 rows, and the first has an empty number and is dropped. Next come in, missed
        // and out, then 45 rejected rows that push the count past the cap. That leaves 48 usable
        // rows, cut to 40. Rows ignores the sort order, so the results follow cursor order.
        Rows.next = new MatrixCursor(new String[]{"number", "name", "type", "date"});
        Rows.next.addRow(new Object[]{"", "Пусто", CallLog.Calls.INCOMING_TYPE, 1L});
        Rows.next.addRow(new Object[]{"+1", null, CallLog.Calls.INCOMING_TYPE, 50L});
        Rows.next.addRow(new Object[]{"+2", "Бо", CallLog.Calls.MISSED_TYPE, 40L});
        Rows.next.addRow(new Object[]{"+3", "Ви", CallLog.Calls.OUTGOING_TYPE, 30L});
        for (int i = 0; i < 45; i++) Rows.next.addRow(new Object[]{"+9", "", CallLog.Calls.REJECTED_TYPE, 1L});
        JSONArray calls = new JSONArray(bridge.getRecentCalls());
        assertEquals(40, calls.length());
        // The key order phone, name, type, at is part of the check. A null name becomes an empty
        // string and the date column becomes at. Rejected and any other unmapped type become
        // "other".
        assertEquals("{\"phone\":\"+1\",\"name\":\"\",\"type\":\"in\",\"at\":50}", calls.get(0).toString());
        assertEquals("missed", calls.getJSONObject(1).getString("type"));
        assertEquals("out", calls.getJSONObject(2).getString("type"));
        assertEquals("other", calls.getJSONObject(3).getString("type"));
    }
}
