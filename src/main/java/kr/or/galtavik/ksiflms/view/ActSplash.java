/*
 * Splash screen whose onCreate requests microphone, camera and external-storage permissions and
 * sends the result to PermissionCallback. Below Android M the granted path runs directly. From M
 * on, TedPermissionActivity is launched with the permission list, messages and button texts, and
 * it reports back to the same callback. NetworkCheckTask's onPostExecute either shows a
 * network-unavailable dialog or schedules the main screen one second later. onDestroy cancels
 * whatever task networkTask holds.
 */
package kr.or.galtavik.ksiflms.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import app.ui.LaunchMainRunnable;
import app.ui.PermissionCallback;
import app.ui.SplashDismissListener;

import common.permission.TedPermissionDefaults;
import common.util.AppUtils;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.util.ObjectUtils;

import kr.or.galtavik.ksiflms.R;

/**
 * 스플래시 액티비티입니다.
 */
public class ActSplash extends Activity {

    public static final int NONE = 0;
    public NetworkCheckTask networkTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_spalsh);

        // 권한 설정
        PermissionCallback permissionListener = new PermissionCallback(this);

        String tag                              = TedPermissionDefaults.TAG;

        String rationaleMessage                 = "App 추가 기능 실행을 위해서 필요한 권한을 요청합니다.";
        String deniedMessage                    = "App 추가 기능 실행을 위한 권한요청이 거부되었습니다.\n\n아래 [설정] 버튼 클릭후 나온 화면에서 [권한]메뉴를 통해 각 권한을 재허용하실수 있습니다.";

        String closeText                        = getString(R.string.tedpermission_close);
        String confirmText                      = getString(R.string.tedpermission_confirm);

        final String[] permissions              = new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

        // This rejects an empty permission list before any request starts; with the four entries
        // above it never throws.
        if (ObjectUtils.isEmpty(permissions)) {
            throw new IllegalArgumentException("You must setPermissions() on TedPermission");
        }

        // Runtime permission requests exist only from Android M on, so older devices are treated
        // as already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissionListener.onPermissionGranted();
        }
        else {
            Intent intent = new Intent(this, TedPermissionActivity.class);
            intent.putExtra("permissions", permissions);
            // A bare null would make the putExtra overload ambiguous, so the CharSequence cast
            // picks one overload and stores the extra with no value.
            intent.putExtra("rationale_title", (CharSequence) null);
            intent.putExtra("rationale_message", (CharSequence) rationaleMessage);
            intent.putExtra("deny_title", (CharSequence) null);
            intent.putExtra("deny_message", (CharSequence) deniedMessage);
            intent.putExtra("package_name", getPackageName());
            intent.putExtra("setting_button", true);
            intent.putExtra("setting_button_text", (CharSequence) null);
            intent.putExtra("denied_dialog_close_text", (CharSequence) closeText);
            intent.putExtra("rationale_confirm_text", (CharSequence) confirmText);
            intent.putExtra("screen_orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NO_USER_ACTION keeps onUserLeaveHint from firing on this activity when the
            // permission screen comes to the front.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

            TedPermissionActivity.startActivity(this, intent, permissionListener);

            // Each permission gets an IS_FIRST_REQUEST_ flag set to false in
            // PREFS_NAME_PERMISSION, for example the key
            // IS_FIRST_REQUEST_android.permission.CAMERA. This runs right after the launch and
            // does not wait for the user's answer.
            for (String permission : permissions) {
                getSharedPreferences("PREFS_NAME_PERMISSION", Context.MODE_PRIVATE)
                        .edit().putBoolean("IS_FIRST_REQUEST_" + permission, false).apply();
            }
        }
    }

    @Override
    public void onDestroy() {
        if(networkTask != null) {
            // With cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a
            // destroyed splash never shows the dialog or posts the delayed launch.
            networkTask.cancel(true);
            networkTask = null;
        }
        super.onDestroy();
    }

    /**
     * 비동기로 Task 실행합니다.
     */
    public class NetworkCheckTask extends AsyncTask {

        public NetworkCheckTask(SplashDismissListener listener) {

        }

        @Override
        public Object doInBackground(Object[] params) {
            // The background step only returns true. The real network check runs afterwards in
            // onPostExecute on the main thread.
            return true;
        }

        @Override
        public void onPostExecute(Object o) {
            Context context = ActSplash.this;

            // With no network, the splash stays up and SplashDismissListener handles the
            // dismissal. The main screen is scheduled only on the other branch.
            if(!AppUtils.isNetworkAvailable(context)) {
                String msg = getResources().getString(R.string.network_disable);
                AppUtils.showMessageDialog(context, msg, new SplashDismissListener(ActSplash.this), false, false );
            }
            else {
                // A Handler created here is bound to the main looper, because onPostExecute runs
                // there, and it runs LaunchMainRunnable after 1000 ms.
                new Handler().postDelayed(new LaunchMainRunnable(ActSplash.this), 1000);
            }
        }
    }
}
