/*
 * Tracks page loads in a HybridWebView: it records the last web address, shows a progress bar
 * while a page loads, removes the no-internet view once the network is back, and clears the back
 * history on request or on listed paths. On the portal's login and settings pages it calls page
 * JavaScript functions, passing device and push details or the saved auto-login state. Links that
 * are not http or https are handed to other apps. progressBar and clearHistoryOnLoad are read here
 * but never set here.
 */
package app.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.log.LogHelper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import common.util.AppUtils;

import kr.or.galtavik.ksiflms.libweb.HybridWebView;

public class HybridWebViewClient extends WebViewClient
{
    // -------------------------------------------------------------------------------------------------
    // 변수
    // -------------------------------------------------------------------------------------------------

    public Context context;
    public String currentUrl;
    public ProgressBar progressBar;
    /**
     * One-shot flag: the next finished page clears the history and the flag is reset.
     */
    public boolean clearHistoryOnLoad;
    /**
     * Filled by the login-page callback just before the script call.
     */
    public String uuid, pushToken, deviceOs, appVersion;

    // -------------------------------------------------------------------------------------------------
    // 생성자
    // -------------------------------------------------------------------------------------------------

    public HybridWebViewClient( Context context )
    {
        this.context = context;
    }

    @Override
    public void onLoadResource( WebView webView, String url )
    {
        super.onLoadResource( webView, url );
    }

    // -------------------------------------------------------------------------------------------------
    // onPageStarted
    // -------------------------------------------------------------------------------------------------

    /**
     * onPageStarted
     */
    @Override
    public void onPageStarted( WebView view, String url, Bitmap favicon )
    {
        LogHelper.debug( "url : " + url );

        // url 저장
        if ( url.startsWith( "http://" ) || url.startsWith( "https://" ) )
        {
            currentUrl = url;
        }

        // 프로그래스바 처리
        if ( progressBar != null )
        {
            progressBar.setVisibility( View.VISIBLE );
        }
    }

    // -------------------------------------------------------------------------------------------------
    // onPageFinished
    // -------------------------------------------------------------------------------------------------

    /**
     * onPageFinished
     */
    @Override
    public void onPageFinished( WebView view, String url )
    {
        super.onPageFinished( view, url );

        // 프로그래스바 처리
        if ( progressBar != null )
        {
            progressBar.setVisibility( View.GONE );
        }

        // The cast requires this client to be attached only to a HybridWebView; any other WebView
        // throws ClassCastException here.
        HybridWebView webView = (HybridWebView)view;

        // 인터넷 끊김 화면 제거
        if ( AppUtils.isNetworkAvailable( webView.context ) && webView.noInternetView != null && webView.noInternetView.getParent() != null )
        {
            ( (ViewGroup)webView.getParent() ).removeView( webView.noInternetView );
            webView.noInternetView = null;
        }

        // WebView 히스토리 제거
        if ( clearHistoryOnLoad )
        {
            view.clearHistory();

            // The flag resets so only one load clears the history, and the return skips both the
            // path check and the page script calls for that load.
            clearHistoryOnLoad = false;

            return;
        }
        else
        {
            String path = Uri.parse( url ).getPath();

            for ( String tmpPath : webView.getClearHistoryList() )
            {
                if ( path != null && tmpPath.equals( path ) )
                {
                    view.clearHistory();

                    break;
                }
            }
        }

        // url별로 처리
        if ( isPortalPage( url ) && url.contains( "/login/login.do" ) )
        {
            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
            // The push token arrives asynchronously, and the listener is run on the main thread
            // because WebView calls such as loadUrl must be made there.
            Task<InstanceIdResult> instanceIdTask = instanceId.getInstanceId();

            OnCompleteListener<InstanceIdResult> listener = new OnCompleteListener<InstanceIdResult>()
            {
                @Override
                public void onComplete( Task<InstanceIdResult> task )
                {
                    // If the token request fails, nothing is sent to the page.
                    if ( ! task.isSuccessful() )
                    {
                        LogHelper.debug( "getInstanceId failed : " + task.getException() );

                        return;
                    }

                    // 디바이스 uuid
                    uuid = AppUtils.getStringPreference( context, "uuid_key", null );

                    // 푸시토큰
                    pushToken = task.getResult().getToken();

                    // os 구분
                    deviceOs = "Android";           //android, ios

                    // 버전 정보
                    appVersion = AppUtils.getVersionName( context );

                    // 펑션 호출
                    String script = "javascript:getMemberMobileInfo('" + uuid + "','" + pushToken + "','" + deviceOs + "','" + appVersion + "');";

                    // Loading a "javascript:" URL runs the call in the current page; each value is
                    // placed between single quotes as it stands, so a null uuid arrives as the
                    // text "null".
                    view.loadUrl( script );
                }
            };

            instanceIdTask.addOnCompleteListener( TaskExecutors.MAIN_THREAD, listener );
        }
        else if ( isPortalPage( url ) && url.contains( "/myPage/myPageSetting.do" ) )
        {
            // Reads the same keys and group that JsBridge.autoLoginAtChange writes.
            boolean autoFlag = AppUtils.getBooleanPreference( context, "autoLogin", "settings" );
            String tk = AppUtils.getStringPreference( context, "loginTkn", "settings" );
            String appVer = "";

            try
            {
                PackageInfo info = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
                appVer = info.versionName;

            }
            catch ( PackageManager.NameNotFoundException e )
            {
                // If the package lookup fails, the exception message is sent in place of the
                // version.
                appVer = e.getMessage();
            }

            // 펑션 호출
            String script = "javascript:setMemberMobileInfo('" + autoFlag + "','" + tk + "','" + appVer + "');";

            view.loadUrl( script );
        }
    }

    /**
     * 앱이 여는 포털 서버의 https 페이지인지 확인한다. 기기 정보와 로그인 토큰은 이 페이지에만 넘긴다.
     */
    private static boolean isPortalPage( String url )
    {
        // Requires the https scheme and an exact host match, so subdomains of these hosts and
        // plain http do not count.
        Uri uri = Uri.parse( url );

        return "https".equals( uri.getScheme() ) && ( "www.portal.example".equals( uri.getHost() ) || "www.lms.example".equals( uri.getHost() ) );
    }

    // -------------------------------------------------------------------------------------------------
    // shouldOverrideUrlLoading
    // -------------------------------------------------------------------------------------------------

    /**
     * shouldOverrideUrlLoading
     */
    @Override
    public boolean shouldOverrideUrlLoading( WebView view, String url )
    {
        // url 파싱
        Uri uri = Uri.parse( url );
        String host = uri.getHost();
        String scheme = uri.getScheme();
        String path = uri.getPath();

        LogHelper.debug( "===============================================" );
        LogHelper.debug( "url : " + url );
        LogHelper.debug( "host : " + host );
        LogHelper.debug( "scheme : " + scheme );
        LogHelper.debug( "path : " + path );
        LogHelper.debug( "===============================================" );

        // Returning false lets the WebView load the URL itself.
        boolean ret = false;

        // http, https체크
        if ( url.startsWith( "http://" ) || url.startsWith( "https://" ) )
        {
        }
        else
        {
            try
            {
                // Other schemes, such as tel: or mailto:, are opened by whichever app handles
                // them; if no app does, the error is only logged and true is still returned, so
                // the WebView does not try to load the URL.
                Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );

                context.startActivity( intent );
            }
            catch ( ActivityNotFoundException e )
            {
                LogHelper.warn( e.getMessage() );
            }

            ret = true;
        }

        return ret;
    }
}
