/*
 * Runnable that leaves the splash screen. It starts MainActivity, reusing an instance already at
 * the top and closing any activities above one further down. It then finishes the splash so Back
 * cannot return to it.
 */
package app.ui;

import android.content.Intent;

import kr.or.galtavik.ksiflms.view.ActSplash;
import kr.or.galtavik.ksiflms.view.MainActivity;

public class LaunchMainRunnable implements Runnable {

    public final ActSplash splash;

    public LaunchMainRunnable(ActSplash splash) {
        this.splash = splash;
    }

    @Override
    public void run() {
        Intent intent = new Intent(splash, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        splash.startActivity(intent);
        splash.finish();
    }
}
