/*
 * Dialog button handler that finishes the splash activity whichever button was pressed. It closes
 * the startup screen.
 */
package app.ui;

import android.content.DialogInterface;

import kr.or.galtavik.ksiflms.view.ActSplash;

public class SplashDismissListener implements DialogInterface.OnClickListener {

    public final ActSplash splash;

    public SplashDismissListener(ActSplash splash) {
        this.splash = splash;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        splash.finish();
    }
}
