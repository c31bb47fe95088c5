/*
 * Drives MainActivity under Robolectric through its portal features: auto login switched on by the
 * page through the JavaScript bridge and replayed as a POST on the next start, session cookie
 * clearing, the back-button exit rule, downloads named from the header or URL, the handling of
 * finished downloads, and the file chooser. Custom shadows play the download provider, the WebView
 * provider's result parsing and WebView POSTs, and each test builds fresh activities with start(),
 * which share preferences and cookies through the one application.
 */
package kr.or.galtavik.ksiflms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.web.JsBridge;
import kr.or.galtavik.ksiflms.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One application per test, so preferences and cookies written by one start are seen by the
     * next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        // setup() runs create, start and resume, so onCreate's page load has already happened.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    @Config(shadows = PostRecordingWebView.class)
    public void autoLoginTurnedOnByThePagePostsTokenUuidAndFlagOnTheNextStart() {
        // The first start only lets the page switch auto login on; the effect shows on the next
        // start.
        MainActivity first = start();
        ((JsBridge) shadowOf(first.webView).getJavascriptInterface("android")).autoLoginAtChange("Y", "t k&1");

        MainActivity second = start();
        PostRecordingWebView web = Shadow.extract(second.webView);
        // The uuid stored by application start is sent with the login.
        String uuid = PreferenceManager.getDefaultSharedPreferences(app).getString("uuid_key", null);
        assertEquals("https://www.portal.example/lms/login/loginExec.do?", web.postedUrl);
        // The token is form-encoded: "t k&1" becomes "t+k%261", the space as + and & as %26,
        // followed by uuid and the isAutoLogin flag.
        assertEquals("mberLoginTkn=t+k%261&uuid=" + uuid + "&isAutoLogin=true", web.postedData);
        // With the POST made, no plain URL load follows, so the main page load is replaced.
        assertNull(web.getLastLoadedUrl());
    }

    @Test
    public void sessionCookiesAreClearedOnlyWhenAutoLoginIsOff() {
        String portal = "https://www.portal.example";
        CookieManager cookies = CookieManager.getInstance();
        // Auto login is on but no token is stored, so start falls back to the main page.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("autoLogin", true).commit();
        cookies.setCookie(portal, "JSESSIONID=1");
        MainActivity noToken = start();
        assertEquals(portal + "/lms/main/main.do", shadowOf(noToken.webView).getLastLoadedUrl());
        // With auto login on, the session cookie survives the start.
        assertEquals("JSESSIONID=1", cookies.getCookie(portal));

        ((JsBridge) shadowOf(noToken.webView).getJavascriptInterface("android")).autoLoginAtChange("N", "x");
        start();
        // The next start with auto login off removes the session cookie.
        assertNull(cookies.getCookie(portal));
    }

    @Test
    public void backGoesBackInHistoryElseToastsThenClosesOnASecondPressWithinTwoSeconds() {
        MainActivity activity = start();
        // While the WebView has history, back goes back a page instead of closing.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        shadowOf(activity.webView).setCanGoBack(false);
        // With no history, the first press only shows the app_finish toast.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.app_finish), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertFalse(activity.isFinishing());

        activity.exitHelper.timeStamp -= 2001;  // the second press comes too late: a new first press
        activity.onBackPressed();
        // A second toast shows the late press was counted as a first press again.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        // A press within two seconds of the last first press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Starts a download and returns the title and destination that were enqueued. */
    private String[] download(String url, String contentDisposition) {
        MainActivity activity = start();
        // Storage permission is granted first so the download is enqueued instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Arguments are URL, user agent, content disposition, MIME type and content length 10.
        activity.onDownloadStart(url, "UA", contentDisposition, "application/pdf", 10);
        // The activity's DownloadManager is queried, so the row comes from what it enqueued.
        Cursor queued = activity.downloadManager.query(new DownloadManager.Query());
        assertEquals(1, queued.getCount());
        queued.moveToFirst();
        // COLUMN_LOCAL_URI holds the destination file chosen for the request.
        return new String[]{queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_TITLE)),
                queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))};
    }

    @Test
    public void downloadIsNamedFromContentDispositionAndSavedToPublicDownloads() {
        // The filename in the quoted header value is percent-encoded UTF-8; the assertions show it
        // decoded for both title and file.
        String[] queued = download("https://www.portal.example/down.do?id=1",
                "attachment; filename=\"%EB%B3%B4%EA%B3%A0%EC%84%9C.pdf\"");
        assertEquals("보고서.pdf", queued[0]);
        // The file lands in the public Download directory under the decoded name.
        assertTrue(Uri.parse(queued[1]).getPath().endsWith("/Download/보고서.pdf"));
    }

    @Test
    public void downloadNameFromTheUrlIsDecodedAndCutToItsBaseName() {
        // Decoding the last segment gives "../x\report v2.pdf"; cutting at the last / or \ leaves
        // "report v2.pdf", so no folder part survives.
        assertEquals("report v2.pdf", download("https://www.portal.example/files/..%2Fx%5Creport%20v2.pdf", null)[0]);
    }

    @Test
    public void downloadWithoutStoragePermissionAsksForItAndEnqueuesNothing() {
        MainActivity activity = start();
        // Denied permission makes the activity request it instead of downloading.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onDownloadStart("https://www.portal.example/a.pdf", "UA", null, "application/pdf", 10);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The shadow's request count proves nothing was enqueued.
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    /** Plays the system download provider's part for a finished download. */
    @Implements(DownloadManager.class)
    public static class FinishedDownloads extends ShadowDownloadManager {
        /**
         * Static so finishDownload can set it before the broadcast; null means the download
         * reports no type.
         */
        static String reportedType;

        @Implementation
        protected Uri getUriForDownloadedFile(long id) {
            // The URI for an id is the provider's all_downloads URI with the id appended, which
            // matches the cursor finishDownload registers for id 7.
            return ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), id);
        }

        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            return reportedType;
        }
    }

    /**
     * Completes download 7: registers a cursor whose _data column holds the path, broadcasts
     * completion, runs the receiver, and returns the started activity or null.
     */
    private Intent finishDownload(String path, String reportedType) {
        FinishedDownloads.reportedType = reportedType;
        RoboCursor file = new RoboCursor();
        file.setColumnNames(List.of("_data"));
        file.setResults(new Object[][]{{path}});
        // The cursor must be registered at the URI getUriForDownloadedFile gives for id 7, or the
        // path lookup finds nothing.
        shadowOf(app.getContentResolver()).setCursor(Uri.parse("content://downloads/all_downloads/7"), file);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        // Idling the main looper delivers the broadcast to the activity's receiver.
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    @Config(shadows = FinishedDownloads.class)
    public void finishedDownloadIsOpenedWithTheTypeFromTheTable() {
        start();
        // With no reported type, the .hwp extension is looked up in the app's own table, giving
        // application/hwp.
        Intent open = finishDownload("/storage/emulated/0/Download/report.hwp", null);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The view intent points at the file path as a file URI.
        assertEquals(Uri.parse("file:///storage/emulated/0/Download/report.hwp"), open.getData());
        assertEquals("application/hwp", open.getType());
        // A toast accompanies the opened download.
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    @Config(shadows = FinishedDownloads.class)
    public void finishedDownloadTypeComesFromTheDownloadThenTheTableThenMimeTypeMap() {
        start();
        // A type reported by the download wins over the extension, and the intent then uses the
        // provider's content URI instead of the file path.
        Intent reported = finishDownload("/d/a.hwp", "text/csv");
        assertEquals("text/csv", reported.getType());
        assertEquals(Uri.parse("content://downloads/all_downloads/7"), reported.getData());
        // An extension missing from the app's table falls through to MimeTypeMap.
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        assertEquals("image/png", finishDownload("/d/a.png", null).getType());
        // No extension, no table entry and no reported type leave the intent without a type.
        assertNull(finishDownload("/d/README", null).getType());
    }

    @Test
    @Config(shadows = FinishedDownloads.class)
    public void finishedDownloadThatNoAppOpensToastsItsPathAndOneWithoutExtrasOpensNothing() {
        start();
        // checkActivities(true) makes startActivity fail when no activity can handle the intent.
        shadowOf(app).checkActivities(true);
        assertNull(finishDownload("/d/a.pdf", null));
        // When nothing can open the file, a toast names its path.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("/d/a.pdf"));

        // A completion broadcast without a download id opens nothing.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Plays the WebView provider's part in reading a chooser's result. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResults {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // RESULT_OK yields a single-URI array from the intent's data; anything else yields
            // null.
            return resultCode == Activity.RESULT_OK ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ChooserResults.class)
    public void fileInputOpensAChooserAndItsResultReachesThePageOnce() {
        MainActivity activity = start();
        List<Uri[]> received = new ArrayList<>();
        // Multiple selection and a pdf accept type should both show up in the picker intent.
        activity.webView.getChromeClient().onShowFileChooser(activity.webView, received::add, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"application/pdf"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is started for result with request code 300, which routes the result back to
        // the page.
        assertEquals(300, chooser.requestCode);
        // The picker intent is wrapped inside the chooser as EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", pick.getType());
        // MODE_OPEN_MULTIPLE turns into EXTRA_ALLOW_MULTIPLE.
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri file = Uri.parse("content://media/1");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        // A second result for the same chooser reaches nothing, since the callback is used only
        // once.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, received.size());
        assertArrayEquals(new Uri[]{file}, received.get(0));
    }
}
