/*
 * Exercises the WebView chrome client of MainActivity: window.open becomes a popup WebView shown
 * in a dialog and closed by window.close, JavaScript alert and confirm become dialogs whose
 * buttons answer the page, and a full-screen video is laid over the decor view in immersive mode,
 * with a second request refused and everything restored on hide. Each test builds its own activity
 * through the full lifecycle.
 */
package kr.or.galtavik.ksiflms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

import app.web.FullscreenChromeClient;
import kr.or.galtavik.ksiflms.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ChromeClientTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * The client under test is the one MainActivity installed on its WebView.
     */
    private final FullscreenChromeClient chrome = activity.webView.getChromeClient();

    @Test
    public void windowOpenShowsAPopupWebViewThatWindowCloseDismisses() {
        // The transport is the slot the client fills with the new WebView before the message is
        // sent to the opener.
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        // onCreateWindow reads the transport from the message's obj.
        Message created = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
        // True tells the WebView the client created the new window.
        assertTrue(chrome.onCreateWindow(activity.webView, false, true, created));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView popup = transport.getWebView();
        // The popup WebView has JavaScript turned on.
        assertTrue(popup.getSettings().getJavaScriptEnabled());
        // The popup's own chrome client handles window.close by dismissing the dialog.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void alertAndConfirmAreDialogsWhoseButtonsAnswerThePage() {
        boolean[] confirmed = new boolean[1];
        // The receiver captures what the dialog passes back, so confirmed[0] becomes true only if
        // OK confirms the result.
        chrome.onJsAlert(activity.webView, "https://www.portal.example", "saved", new JsResult(result -> confirmed[0] = result.getResult()));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("saved", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(confirmed[0]);

        JsResult answer = new JsResult(result -> { });
        chrome.onJsConfirm(activity.webView, "https://www.portal.example", "delete?", answer);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button of a confirm cancels the result, which the page reads as false.
        assertTrue(shadowOf(answer).wasCancelled());
    }

    @Test
    public void videoGoesFullscreenImmersiveAndBackRestoresTheScreen() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int children = decor.getChildCount();
        // Portrait is set first so the test can see the orientation restored afterwards.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        boolean[] hidden = new boolean[2];
        View video = new View(activity);
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        // The video is added to the decor view inside a container, so the decor gains exactly one
        // child.
        assertEquals(children + 1, decor.getChildCount());
        assertSame(decor, video.getParent().getParent());
        // Navigation, status bar and sticky immersive flags are all set while the video shows.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                decor.getSystemUiVisibility());

        // A second video while one is shown is turned away at once and leaves the screen as it is.
        chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
        // The second callback runs at once, telling the WebView its view was refused.
        assertTrue(hidden[1]);
        assertEquals(children + 1, decor.getChildCount());

        chrome.onHideCustomView();
        // Hiding calls the first video's callback.
        assertTrue(hidden[0]);
        assertEquals(children, decor.getChildCount());
        // Hiding clears every system UI flag back to 0.
        assertEquals(0, decor.getSystemUiVisibility());
        // The orientation requested before the video is put back.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
