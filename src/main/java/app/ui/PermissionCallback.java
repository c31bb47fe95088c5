/*
 * Permission result listener for the splash screen. Whether permissions are granted or denied, it
 * builds the splash's network check task with a listener that finishes the splash, stores the task
 * in splash.networkTask and starts it. Both outcomes therefore continue startup the same way, and
 * only the log line differs.
 */
package app.ui;

import java.util.List;

import app.log.LogHelper;

import com.gun0912.tedpermission.PermissionListener;

import kr.or.galtavik.ksiflms.view.ActSplash;

public class PermissionCallback implements PermissionListener {

    public final ActSplash splash;

    public PermissionCallback(ActSplash splash) {
        this.splash = splash;
    }

    @Override
    public void onPermissionGranted() {
        //모든 권한을 획득한 것으로 판단
        LogHelper.debug("\ubaa8\ub4e0 \uad8c\ud55c\uc744 \ud68d\ub4dd");
        // The splash.new syntax is needed because NetworkCheckTask is a non-static inner class of
        // ActSplash. Keeping the task in the field lets the splash reach it later.
        splash.networkTask = splash.new NetworkCheckTask(new SplashDismissListener(splash));
        splash.networkTask.execute();
    }

    //권한 획득하지 못했을 경우
    @Override
    public void onPermissionDenied(List<String> list) {
        LogHelper.debug("\uad8c\ud55c \ud68d\ub4dd \uc2e4\ud328");
        splash.networkTask = splash.new NetworkCheckTask(new SplashDismissListener(splash));
        splash.networkTask.execute();
    }
}
