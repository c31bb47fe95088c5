/*
 * Runs the launch path end to end under Robolectric: the launcher intent opens the splash, the
 * splash starts the permission library's activity, the test grants or refuses the requested
 * permissions, and the splash then either opens MainActivity after a delay or, refused and
 * offline, shows the network message and closes. The shared helper launchAndAnswer plays the
 * user's side, and the tests read which activities were started from the application's shadow.
 */
package kr.or.galtavik.ksiflms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;


import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import kr.or.galtavik.ksiflms.view.ActSplash;
import kr.or.galtavik.ksiflms.view.MainActivity;

/** The README's start: the launcher opens the splash, which asks for permissions and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Robolectric's application, shared with the activities so started intents and granted
     * permissions are visible here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runBackgroundWorkInline() {
        // Runs AsyncTask work on the calling thread so results arrive without waiting on a
        // background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Creates the permission library's content provider, which that library relies on while
        // the test runs.
        Robolectric.setupContentProvider(TedPermissionProvider.class);
    }

    /**
     * The library's dialogs are the androidx AlertDialog type, so the latest dialog is cast to
     * that before its button is clicked.
     */
    private static void click(int button) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /**
     * Launches the app as the launcher would and answers the permission request; returns the
     * splash so callers can check whether it finished.
     */
    private ActSplash launchAndAnswer(boolean grant) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActSplash splash = Robolectric.buildActivity(ActSplash.class, launch).setup().get();
        Intent ask = shadowOf(app).getNextStartedActivity();
        // The splash must have started the permission library's activity before anything else.
        assertEquals(TedPermissionActivity.class.getName(), ask.getComponent().getClassName());
        // The library receives the requested permissions as a string array extra, so the test
        // grants or refuses exactly what the splash asked for.
        String[] permissions = ask.getStringArrayExtra("permissions");
        if (grant) {
            // Granting before the library activity is built lets it find everything already
            // granted, so it shows no rationale.
            shadowOf(app).grantPermissions(permissions);
        }
        TedPermissionActivity ted = Robolectric.buildActivity(TedPermissionActivity.class, ask).setup().get();
        if (!grant) {
            // The user reads the rationale, then refuses every permission and closes the deny dialog.
            click(DialogInterface.BUTTON_POSITIVE);
            int[] denied = new int[permissions.length];
            Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            // The denial reaches the library's result callback directly, with every entry
            // PERMISSION_DENIED.
            ted.onRequestPermissionsResult(10, permissions, denied);
            click(DialogInterface.BUTTON_NEGATIVE);
        }
        // Idling runs the posted callbacks so the splash reacts to the permission outcome.
        ShadowLooper.idleMainLooper();
        return splash;
    }

    @Test
    public void launcherOpensMainScreenWithItsWebViewAfterPermissionsAreGranted() {
        ActSplash splash = launchAndAnswer(true);
        // The splash waits before opening the main screen, so nothing has started yet.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Advancing the main looper by one second releases the delayed start.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The main screen's WebView loads the portal's main page first.
        assertEquals("https://www.portal.example/lms/main/main.do", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void offlineAfterDeniedPermissionsShowsNetworkMessageWhoseOkClosesTheApp() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app's network check reports offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActSplash splash = launchAndAnswer(false);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The splash shows the network_disable string as its message.
        assertEquals(app.getString(R.string.network_disable), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the network message finishes the splash.
        assertTrue(splash.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Even after the delay window passes, no main screen is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
