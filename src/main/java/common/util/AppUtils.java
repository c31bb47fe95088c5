/*
 * Static helpers that read and write single string or boolean values in either the default or a
 * named private preferences file, report whether a connected active network exists, read the app's
 * version name, and show a confirm dialog with an optional cancel button. Preference reads return
 * a fixed default for a missing key, and a failed version lookup yields an empty string instead of
 * an exception.
 */
package common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import app.dialog.DialogCancelListener;
import app.log.LogHelper;

import kr.or.galtavik.ksiflms.R;

/**
 * 환경설정, 네트워크, 버전 정보, 메시지 다이얼로그를 다루는 유틸리티입니다.
 */
public class AppUtils
{
    // -------------------------------------------------------------------------------------------------
    // 환경설정
    // -------------------------------------------------------------------------------------------------

    /**
     * prefName 이 null 이면 앱의 기본 환경설정을 사용한다.
     */
    private static SharedPreferences getPreferences( Context context, String prefName )
    {
        if ( prefName == null )
        {
            return PreferenceManager.getDefaultSharedPreferences( context );
        }

        // The same prefName always opens the same file, so a get and a put with matching key and
        // prefName pair up.
        return context.getSharedPreferences( prefName, Context.MODE_PRIVATE );
    }

    public static String getStringPreference( Context context, String key, String prefName )
    {
        // A missing key yields "", so callers cannot tell an unset key from a stored empty string.
        return getPreferences( context, prefName ).getString( key, "" );
    }

    public static void putStringPreference( Context context, String key, String value, String prefName )
    {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // following get already sees the value.
        getPreferences( context, prefName ).edit().putString( key, value ).apply();
    }

    public static boolean getBooleanPreference( Context context, String key, String prefName )
    {
        // A missing key reads as false.
        return getPreferences( context, prefName ).getBoolean( key, false );
    }

    public static void putBooleanPreference( Context context, String key, boolean value, String prefName )
    {
        getPreferences( context, prefName ).edit().putBoolean( key, value ).apply();
    }

    // -------------------------------------------------------------------------------------------------
    // 네트워크, 버전
    // -------------------------------------------------------------------------------------------------

    public static boolean isNetworkAvailable( Context context )
    {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
        // getActiveNetworkInfo returns null when there is no default network, which the null check
        // turns into false.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    public static String getVersionName( Context context )
    {
        try
        {
            // Flags 0 request no extra package data; only versionName is read.
            return context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionName;
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            // On lookup failure the warning is logged and "" returned, so callers always get a
            // string.
            LogHelper.warn( e.getMessage() );

            return "";
        }
    }

    // -------------------------------------------------------------------------------------------------
    // 다이얼로그
    // -------------------------------------------------------------------------------------------------

    public static void showMessageDialog( Context context, String message, DialogInterface.OnClickListener listener, boolean cancelable, boolean showCancel )
    {
        // The positive button always calls the caller's listener, which may be null.
        AlertDialog.Builder builder = new AlertDialog.Builder( context )
                .setMessage( message )
                .setCancelable( cancelable )
                .setPositiveButton( R.string.confirm, listener );

        // The cancel button is added only on request; cancelable alone decides whether back or an
        // outside tap can dismiss.
        if ( showCancel )
        {
            builder.setNegativeButton( R.string.cancel, new DialogCancelListener() );
        }

        // show() creates and displays the dialog in one step, so the context must be able to show
        // a window.
        builder.show();
    }
}
