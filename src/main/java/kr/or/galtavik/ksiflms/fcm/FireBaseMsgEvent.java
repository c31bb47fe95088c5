/*
 * Turns incoming Firebase push messages into system notifications. onMessageReceived copies title,
 * text, link and badge count into the instance fields, taking them either from the notification
 * payload or from the URL-decoded data payload. showNotification reads only those fields to build
 * and post the notification. A link that stays on the fixed service host opens ActWebView at that
 * page with push parameters, plus login parameters under auto-login; any other case opens
 * MainActivity. Because the fields are shared state, each message must set them before
 * showNotification runs.
 */
package kr.or.galtavik.ksiflms.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.log.LogHelper;

import common.util.AppUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import kr.or.galtavik.ksiflms.R;
import kr.or.galtavik.ksiflms.view.ActWebView;
import kr.or.galtavik.ksiflms.view.MainActivity;

public class FireBaseMsgEvent extends FirebaseMessagingService {

    public String title  = "";
    public String message  = "";
    public String link  = "";
    public String badgeCount  = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        //파라미터 포멧이 Notification 일 떄.
        if(remoteMessage.getNotification() != null){

            // Only title and message are taken from this payload, and the notification is posted
            // straight away.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            LogHelper.debug("Message Notification Body: " + notification.getBody());
            title = notification.getTitle();
            message = notification.getBody();

            // Posting here does not skip the data check below, so a message carrying both payloads
            // produces two notifications.
            showNotification();
        }

        //파라미터 포멧이 DATA 일 떄
        if(remoteMessage.getData().size() > 0) {
            // The data keys title, msg, link and badgeCnt are read. A missing key gives null,
            // which decodeParam returns unchanged.
            title = remoteMessage.getData().get("title");
            message = remoteMessage.getData().get("msg");
            link = remoteMessage.getData().get("link");
            badgeCount = remoteMessage.getData().get("badgeCnt");

            // Values arrive URL-encoded. Decoding turns + into a space and %XX sequences into
            // UTF-8 characters, so Hi%20there+all becomes "Hi there all".
            title = decodeParam(title);
            message = decodeParam(message);
            link = decodeParam(link);
            badgeCount = decodeParam(badgeCount);

            showNotification();
        }

    }

    /**
     * Builds and posts one notification from the current field values. link picks the target
     * activity and badgeCount sets the number shown with it.
     */
    public final void showNotification(){
        Intent intent = null;

        // Auto-login state and the login token are read from the settings preference file. They
        // are added to the link only when auto-login is on.
        boolean isAutoLogin = AppUtils.getBooleanPreference(getApplicationContext(), "autoLogin", "settings");
        String loginToken = AppUtils.getStringPreference(getApplicationContext(), "loginTkn", "settings");
        String uuid = AppUtils.getStringPreference(getApplicationContext(), "uuid_key", null);

        // A null link, or one that fails the host check, sends the tap to MainActivity instead.
        if(link != null && isServiceLink(link)){
            // 웹화면으로 이동
            intent = new Intent(this, ActWebView.class);

            // The push marker is always added. Each login value is URL-encoded, so characters such
            // as & or = inside the token cannot split into extra parameters.
            String loginParam = "&isPushNoti=true";
            if(isAutoLogin){
                try {
                    loginParam = "&isPushNoti=true&mberLoginTkn=" + URLEncoder.encode(loginToken, "UTF-8") + "&uuid=" + URLEncoder.encode(uuid, "UTF-8") + "&isAutoLogin=" + URLEncoder.encode(String.valueOf(isAutoLogin), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }


            // link is appended directly after the host, so it must start with '/'. loginParam
            // begins with '&', so link is expected to carry its own '?' query.
            String intentUrl = "https://www.lms.example" + link + loginParam;

            // 로그인 토큰이 로그에 남지 않도록 파라미터 없이 기록
            LogHelper.debug("#####intentUrl :: " + "https://www.lms.example" + link);

            // The full address, token included, travels only in the url extra. The log line above
            // leaves the parameters out.
            intent.putExtra("url", intentUrl);
        }else{
            intent = new Intent(this, MainActivity.class);
        }


        // CLEAR_TOP closes the activities above an existing instance of the target. Without
        // SINGLE_TOP, that instance is recreated with this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A distinct request code keeps each notification's PendingIntent separate. With
        // FLAG_UPDATE_CURRENT, a shared code would overwrite the url extra of older notifications.
        // The cast keeps the low 32 bits of the millisecond clock.
        int requestCode = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // This channel id must match the channel created below for Android 8 and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "KSIF_CH_01");

        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        notificationBuilder.setAutoCancel(true);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        notificationBuilder.setStyle(bigTextStyle);

        notificationBuilder.setContentIntent(pendingIntent);
        // "5" gives 5, and null or empty gives 0. Integer.parseInt throws NumberFormatException on
        // any value that is not numeric.
        notificationBuilder.setNumber((badgeCount != null && !badgeCount.isEmpty()) ? Integer.parseInt(badgeCount) : 0);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not change its importance, so the first
            // settings persist across calls. On Android 8 and later, the channel's importance
            // takes the place of setPriority.
            NotificationChannel notificationChannel  = new NotificationChannel("KSIF_CH_01", "ksif_channel_01", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The id is the clock in seconds, so each message posts a new notification instead of
        // replacing the last one. Two messages within the same second share an id, and the later
        // one replaces the earlier.
        int timestamp = (int) (System.currentTimeMillis() / 1000L);

        notificationManager.notify(timestamp, notificationBuilder.build());
    }



    /**
     * Resolves path against the fixed https host and accepts it only if scheme and host are
     * unchanged and no user info appears. For example, /a/b passes. A path like .x fails because
     * the host then ends in .x. A path starting with '@' and another host fails because the fixed
     * host turns into user info.
     */
    private static boolean isServiceLink(String path) {
        Uri uri = Uri.parse("https://www.lms.example" + path);
        return "https".equals(uri.getScheme())
                && "www.lms.example".equals(uri.getHost())
                && uri.getUserInfo() == null;
    }

    /**
     * Returns null for null input and the decoded text otherwise. If the charset is reported
     * unsupported, it logs a warning and returns the raw string.
     */
    public final String decodeParam(String str){
        try {
            if(str != null)
                return URLDecoder.decode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            LogHelper.warn(e.getMessage());
        }
        return str;
    }
}
