/*
 * Checks push handling under Robolectric: FireBaseMsgEvent turns a data or notification message
 * into one posted notification on the app's channel, decoding title and text, setting the badge
 * count, and building a tap intent that opens the web screen with login parameters for a service
 * path or the main screen otherwise. Further tests cover the web screen loading each intent's url
 * and the push dialog's buttons. Helpers build messages from key and value pairs and read the
 * saved intent behind a notification.
 */
package kr.or.galtavik.ksiflms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import kr.or.galtavik.ksiflms.fcm.FireBaseMsgEvent;
import kr.or.galtavik.ksiflms.view.ActPush;
import kr.or.galtavik.ksiflms.view.ActWebView;
import kr.or.galtavik.ksiflms.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The LMS origin that service links are prefixed with.
     */
    private static final String LMS = "https://www.lms.example";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Hands the message to a freshly created service and requires exactly one posted notification,
     * so tests that deliver twice must cancel in between.
     */
    private Notification deliver(RemoteMessage message) {
        Robolectric.setupService(FireBaseMsgEvent.class).onMessageReceived(message);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    /**
     * Arguments alternate key and value; an odd count fails on the missing value.
     */
    private static RemoteMessage push(String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) bundle.putString(pairs[i], pairs[i + 1]);
        return new RemoteMessage(bundle);
    }

    private static RemoteMessage data(String link) {
        // Title and msg arrive URL-encoded, with msg decoding to "new course!"; badgeCnt gives the
        // notification number.
        return push("title", "%EA%B3%B5%EC%A7%80", "msg", "new+course%21", "link", link, "badgeCnt", "4");
    }

    private static Intent opened(Notification notification) {
        // The PendingIntent's saved intent is what a tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushWithAServiceLinkPostsANotificationThatOpensTheWebScreenLoggedIn() {
        // Auto login on with a stored token makes the tap URL carry login parameters.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("autoLogin", true).putString("loginTkn", "t k").commit();
        Notification notification = deliver(data("/lms/course/view.do?id=3"));

        assertEquals("KSIF_CH_01", notification.getChannelId());
        assertEquals("공지", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("new course!", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("new course!", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(4, notification.number);
        // The launcher icon is the small icon.
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // FLAG_AUTO_CANCEL removes the notification when tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        Intent open = opened(notification);
        String uuid = PreferenceManager.getDefaultSharedPreferences(app).getString("uuid_key", null);
        assertEquals(ActWebView.class.getName(), open.getComponent().getClassName());
        // The URL is LMS, the link, the push flag, the form-encoded token ("t k" as "t+k"), the
        // stored uuid and the auto login flag.
        assertEquals(LMS + "/lms/course/view.do?id=3&isPushNoti=true&mberLoginTkn=t+k&uuid=" + uuid
                + "&isAutoLogin=true", open.getStringExtra("url"));
    }

    @Test
    public void linkOutsideTheServiceOpensTheMainScreenAndNoAutoLoginAddsOnlyThePushFlag() {
        // Appended after the LMS origin, a link starting with @ would turn that origin into user
        // info and make evil.example the host; such a link opens the main screen instead.
        assertEquals(MainActivity.class.getName(), opened(deliver(data("@evil.example/x"))).getComponent().getClassName());
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Without auto login only the push flag is appended.
        assertEquals(LMS + "/lms/a.do&isPushNoti=true", opened(deliver(data("/lms/a.do"))).getStringExtra("url"));
    }

    @Test
    public void notificationPayloadUsesItsTitleAndBody() {
        // The gcm.n keys form a notification payload, whose title and body are used instead of
        // data keys.
        Notification notification = deliver(push("gcm.n.e", "1", "gcm.n.title", "Title", "gcm.n.body", "Body"));
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void webScreenLoadsTheUrlOfEachIntentAndWithoutOneOpensMainAndCloses() {
        Intent start = new Intent(app, ActWebView.class).putExtra("url", LMS + "/a.do");
        ActivityController<ActWebView> controller = Robolectric.buildActivity(ActWebView.class, start).setup();
        assertEquals(LMS + "/a.do", shadowOf(controller.get().webView).getLastLoadedUrl());
        // A new intent to the running web screen loads its url.
        controller.newIntent(new Intent(app, ActWebView.class).putExtra("url", LMS + "/b.do"));
        assertEquals(LMS + "/b.do", shadowOf(controller.get().webView).getLastLoadedUrl());

        // With the main screen marked not alive, a web screen without a url opens the main screen
        // and finishes.
        MainActivity.isAlive = false;
        ActWebView empty = Robolectric.buildActivity(ActWebView.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
        assertTrue(empty.isFinishing());
    }

    /**
     * Starts the push dialog activity with a title, a message and a url that may be null.
     */
    private ActPush pushDialog(String url) {
        Intent intent = new Intent(app, ActPush.class).putExtra("title", "Notice").putExtra("message", "Class at 9").putExtra("url", url);
        return Robolectric.buildActivity(ActPush.class, intent).setup().get();
    }

    /**
     * Clicks a button of the latest dialog and returns the activity it started, or null.
     */
    private Intent click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pushDialogShowsTitleAndMessageAndConfirmOpensTheUrlOrTheMainScreen() {
        pushDialog(LMS + "/n.do");
        // The dialog message is the title, a blank line, then the message.
        assertEquals("Notice\n\nClass at 9", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        Intent web = click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ActWebView.class.getName(), web.getComponent().getClassName());
        assertEquals(LMS + "/n.do", web.getStringExtra("url"));

        pushDialog(null);
        // Without a url, confirming opens the main screen.
        assertEquals(MainActivity.class.getName(), click(DialogInterface.BUTTON_POSITIVE).getComponent().getClassName());
        ActPush cancelled = pushDialog(null);
        // Cancel starts nothing and finishes the dialog activity.
        assertNull(click(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(cancelled.isFinishing());
    }
}
