/*
 * Robolectric tests for the main hybrid web screen. They cover the JavaScript bridge exposed to
 * pages as "android", the web client's page-started and page-finished hooks and the routing of
 * links in shouldOverrideUrlLoading. They also cover the offline view shown when connectivity is
 * lost. The tests call the client's callbacks directly with chosen URLs instead of loading real
 * pages. Outcomes are read from the shadow web view (last loaded URL, history clearing), from
 * started intents and from toasts.
 */
package kr.or.galtavik.ksiflms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.web.JsBridge;
import kr.or.galtavik.ksiflms.libweb.HybridWebView;
import kr.or.galtavik.ksiflms.view.ActHybridWeb;
import kr.or.galtavik.ksiflms.view.ActSettings;
import kr.or.galtavik.ksiflms.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per method, so every test gets its own activity, web view
     * and bridge, and no history flag or loaded URL carries over.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final HybridWebView web = activity.webView;
    private final JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("android");
    /**
     * Paths under this base are the ones the client matches. The myPageSetting case shows that the
     * same path on another host does not match.
     */
    private static final String PORTAL = "https://www.portal.example/lms/";

    @Test
    public void bridgeOpensPopupsTellsVersionToastsAndOpensSettings() {
        // A JSON argument gives url and postData. They are passed as extras to ActHybridWeb, which
        // is started for a result with request code 200.
        bridge.openWebPopup("{\"url\":\"https://www.portal.example/pop.do\",\"postData\":\"a=1\"}");
        ShadowActivity.IntentForResult popup = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(200, popup.requestCode);
        assertEquals(ActHybridWeb.class.getName(), popup.intent.getComponent().getClassName());
        assertEquals("https://www.portal.example/pop.do", popup.intent.getStringExtra("url"));
        assertEquals("a=1", popup.intent.getStringExtra("postData"));

        // getVerCode returns the version name, the same 1.0.0 that is put into the injected
        // JavaScript calls.
        assertEquals("1.0.0", bridge.getVerCode());
        bridge.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        bridge.goSettings();
        assertEquals(ActSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void popupArgumentThatIsNoJsonIsTheUrlAndAnEmptyOneOpensNothing() {
        // An argument that is not JSON is taken whole as the URL, with an empty postData, which
        // makes the popup load the URL rather than post.
        bridge.openWebPopup("https://www.portal.example/plain.do");
        Intent popup = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("https://www.portal.example/plain.do", popup.getStringExtra("url"));
        assertEquals("", popup.getStringExtra("postData"));

        // getNextStartedActivityForResult consumes what it returns, so the earlier popup is
        // already gone and null here means "" started nothing.
        bridge.openWebPopup("");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void finishedLoginPageGetsDeviceInfoAndSettingsPageGetsAutoLoginState() {
        // The progress bar is shown when a page starts and hidden when it finishes.
        web.webClient.onPageStarted(web, PORTAL + "login/login.do", null);
        assertEquals(View.VISIBLE, web.progressBar.getVisibility());
        web.webClient.onPageFinished(web, PORTAL + "login/login.do");
        // Work the client posts to the main thread runs only when the looper is idled.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, web.progressBar.getVisibility());
        // The expected call passes the uuid saved under "uuid_key" in default preferences, the
        // push token, the platform name and the version, in that order.
        String uuid = PreferenceManager.getDefaultSharedPreferences(app).getString("uuid_key", null);
        // The stub task is already complete, so getResult() can be read at once.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals("javascript:getMemberMobileInfo('" + uuid + "','" + token + "','Android','1.0.0');",
                shadowOf(web).getLastLoadedUrl());

        // The auto-login state is kept and sent only to the settings page under PORTAL. A page on
        // another host gets no call carrying "tk". The "Y" flag reaches the page as 'true'.
        bridge.autoLoginAtChange("Y", "tk");
        web.webClient.onPageFinished(web, "https://a.example/myPage/myPageSetting.do");
        assertFalse(shadowOf(web).getLastLoadedUrl().contains("tk"));
        web.webClient.onPageFinished(web, PORTAL + "myPage/myPageSetting.do");
        assertEquals("javascript:setMemberMobileInfo('true','tk','1.0.0');", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void historyIsClearedForListedPathsAndOnceAfterSetHistoryClear() {
        // course/list.do is not among the paths that clear history, but main/main.do is.
        web.webClient.onPageFinished(web, PORTAL + "course/list.do");
        assertFalse(shadowOf(web).wasClearHistoryCalled());
        web.webClient.onPageFinished(web, PORTAL + "main/main.do");
        assertTrue(shadowOf(web).wasClearHistoryCalled());

        // A second web view, made with null attributes, tests the one-shot flag. The next finished
        // page clears its history and resets clearHistoryOnLoad to false. Here a login page with
        // the flag set gets no JavaScript call at all.
        HybridWebView other = new HybridWebView(activity, null);
        other.setHistoryClear(true);
        other.webClient.onPageFinished(other, PORTAL + "login/login.do");
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(other).wasClearHistoryCalled());
        assertFalse(other.webClient.clearHistoryOnLoad);
        assertNull(shadowOf(other).getLastLoadedUrl());
    }

    /**
     * Checks whether the client claims the link (true) or leaves it to the WebView (false). It
     * then returns the next intent started through the application, or null if none was started.
     */
    private Intent follow(String url, boolean overridden) {
        assertEquals(overridden, web.webClient.shouldOverrideUrlLoading(web, url));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void linksToOtherAppsAreHandedToThem() {
        // tel: links open the dialer on the same URI, mailto: links use ACTION_SENDTO, and portal
        // pages are left to the WebView.
        Intent dial = follow("tel:0212345678", true);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0212345678"), dial.getData());
        assertEquals(Intent.ACTION_SENDTO, follow("mailto:help@portal.example", true).getAction());
        assertNull(follow(PORTAL + "a.do", false));
    }

    @Test
    public void linkSchemesEachTakeTheirOwnRoute() {
        assertEquals(Uri.parse("market://details?id=com.example.viewer"), follow("market://details?id=com.example.viewer", true).getData());
        assertNull(follow("nativecall://closeApp?x=1", true));
        Intent other = follow("sms:0101234", true);
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals(Uri.parse("sms:0101234"), other.getData());
        assertNull(follow("intent://details?id=com.example.viewer", false));

        // The intent URL holds a package and a market scheme. With no launcher activity for the
        // package, the intent opens its own market URI. Once such an activity is registered, that
        // activity is launched instead, in a new task.
        String intentUrl = "intent://details?id=com.example.viewer#Intent;scheme=market;end";
        assertEquals(Uri.parse("market://details?id=com.example.viewer"), follow(intentUrl, true).getData());
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, launcher);
        Intent launch = follow(intentUrl, true);
        assertEquals(viewer, launch.getComponent());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void loginAndMainActionPagesClearHistory() {
        // loginAction.do is also among the paths that clear history.
        web.webClient.onPageFinished(web, PORTAL + "login/loginAction.do");
        assertTrue(shadowOf(web).wasClearHistoryCalled());
    }

    @Test
    public void losingTheNetworkShowsTheOfflineViewWhoseButtonReloadsAndWhichGoesWhenBackOnline() {
        // The current network is kept so it can be restored later in the test.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The started URL is remembered and is what the offline view's reload button loads again.
        web.webClient.onPageStarted(web, PORTAL + "course/list.do", null);
        // A null active network plus the connectivity broadcast makes the receiver see the device
        // as offline. Idling the looper delivers the broadcast.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();

        // The offline view is inserted into the web view's parent directly after the web view.
        ViewGroup page = (ViewGroup) web.getParent();
        assertSame(web.noInternetView, page.getChildAt(page.indexOfChild(web) + 1));
        web.noInternetView.findViewById(R.id.relaodBt).performClick();
        assertEquals(PORTAL + "course/list.do", shadowOf(web).getLastLoadedUrl());

        // Once back online, the next finished page removes the offline view from the layout and
        // clears the field.
        shadowOf(cm).setActiveNetworkInfo(online);
        View offline = web.noInternetView;
        web.webClient.onPageFinished(web, PORTAL + "course/list.do");
        assertEquals(-1, page.indexOfChild(offline));
        assertNull(web.noInternetView);
    }
}
