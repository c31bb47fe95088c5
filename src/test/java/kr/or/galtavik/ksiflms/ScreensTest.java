/*
 * Robolectric tests for three screens: the web popup activity, the settings activity and the
 * message dialog activity. Each screen is built from the intent a caller would send and run
 * through create, start and resume with setup(). The tests then act on it as a user or page would
 * and read the outcome from shadows, the shared "settings" preferences or the finishing state.
 */
package kr.or.galtavik.ksiflms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

import app.ui.ClosePopupBridge;
import kr.or.galtavik.ksiflms.view.ActDialog;
import kr.or.galtavik.ksiflms.view.ActHybridWeb;
import kr.or.galtavik.ksiflms.view.ActSettings;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric test helper that starts the popup with its "url" and "postData" extras and
     * returns it fully resumed. The test passes "" as postData to make the popup load the URL
     * instead of posting.
     */
    private ActHybridWeb popup(String url, String postData) {
        Intent intent = new Intent(app, ActHybridWeb.class).putExtra("url", url).putExtra("postData", postData);
        return Robolectric.buildActivity(ActHybridWeb.class, intent).setup().get();
    }

    /**
     * Only this test swaps in PostRecordingWebView as the WebView shadow, so the popup's web view
     * can be extracted as one and its postedUrl and postedData fields read.
     */
    @Test
    @Config(shadows = PostRecordingWebView.class)
    public void webPopupPostsItsDataOrLoadsItsUrlAndClosesFromThePageOrOnBack() {
        String url = "https://www.portal.example/pop.do";
        // A non-empty postData must reach the page as a POST of that exact body to the given URL.
        ActHybridWeb posting = popup(url, "a=1&b=2");
        PostRecordingWebView web = Shadow.extract(posting.webView);
        assertEquals(url, web.postedUrl);
        assertEquals("a=1&b=2", web.postedData);
        // Back first steps back in the page history, and the activity keeps running. It finishes
        // only once the web view can no longer go back.
        web.setCanGoBack(true);
        posting.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(posting.isFinishing());
        web.setCanGoBack(false);
        posting.onBackPressed();
        assertTrue(posting.isFinishing());

        ActHybridWeb loaded = popup(url, "");
        // With empty postData the URL is loaded plainly. The object the page sees as "android" is
        // a ClosePopupBridge, so a page script calling closeWebPopup() finishes the popup.
        assertEquals(url, shadowOf(loaded.webView).getLastLoadedUrl());
        ((ClosePopupBridge) shadowOf(loaded.webView).getJavascriptInterface("android")).closeWebPopup();
        assertTrue(loaded.isFinishing());
    }

    @Test
    public void settingsShowVersionAndKeepCheckBoxesInSettingsPreferences() {
        // commit() writes usePush=true before the activity is created and reads it. useLte is
        // never set, so its box must start unchecked.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("usePush", true).commit();
        ActSettings activity = Robolectric.buildActivity(ActSettings.class).setup().get();
        // The version label is "v " followed by the version name 1.0.0.
        assertEquals("v 1.0.0", ((TextView) activity.findViewById(R.id.versionTxt)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.pushChk)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.lteChk)).isChecked());

        // Each click flips a box, and the activity saves the new state to the same "settings"
        // file: useLte goes from false to true and usePush from true to false. The getBoolean
        // defaults are the opposite of the expected values, so a key that was never written fails
        // the check.
        activity.findViewById(R.id.lteChk).performClick();
        activity.findViewById(R.id.pushChk).performClick();
        assertTrue(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("useLte", false));
        assertFalse(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("usePush", true));

        // The toolbar Up item (android.R.id.home) finishes the screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void messageDialogScreenShowsItsMessageAndOkCloses() {
        // The "msg" extra becomes the message of an AlertDialog that the activity shows on
        // creation.
        ActDialog activity = Robolectric.buildActivity(ActDialog.class, new Intent(app, ActDialog.class).putExtra("msg", "Saved")).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Saved", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets queued work from the button click run before finishing is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
