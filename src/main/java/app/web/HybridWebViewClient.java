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

import b.b.a.b.b.p.c_2;

import b.b.a.b.h.b0;
import b.b.a.b.h.g;
import b.b.a.b.h.i;
import b.b.b.k.l;

import com.google.firebase.iid.FirebaseInstanceId;

import kr.or.galtavik.ksiflms.libweb.HybridWebView;

public class HybridWebViewClient extends WebViewClient
{
    // -------------------------------------------------------------------------------------------------
    // 변수
    // -------------------------------------------------------------------------------------------------

    public Context context;
    public String currentUrl;
    public ProgressBar progressBar;
    public boolean clearHistoryOnLoad;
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

        HybridWebView webView = (HybridWebView)view;

        // 인터넷 끊김 화면 제거
        if ( c_2.q( webView.context ) && webView.noInternetView != null && webView.noInternetView.getParent() != null )
        {
            ( (ViewGroup)webView.getParent() ).removeView( webView.noInternetView );
            webView.noInternetView = null;
        }

        // WebView 히스토리 제거
        if ( clearHistoryOnLoad )
        {
            view.clearHistory();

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
        if ( url.contains( "/login/login.do" ) )
        {
            FirebaseInstanceId instanceId = FirebaseInstanceId.a();
            g<b.b.b.k.a_2> instanceIdTask = instanceId.b( l.c( instanceId.b_4 ), "*" );

            b.b.a.b.h.c_2<b.b.b.k.a_2> listener = new b.b.a.b.h.c_2<b.b.b.k.a_2>()
            {
                @Override
                public void a( g<b.b.b.k.a_2> task )
                {
                    if ( ! task.k() )
                    {
                        LogHelper.debug( "getInstanceId failed : " + task.f() );

                        return;
                    }

                    // 디바이스 uuid
                    uuid = c_2.g( context, "uuid_key", null );

                    // 푸시토큰
                    pushToken = task.g().a();

                    // os 구분
                    deviceOs = "Android";           //android, ios

                    // 버전 정보
                    appVersion = c_2.f( context );

                    // 펑션 호출
                    String script = "javascript:getMemberMobileInfo('" + uuid + "','" + pushToken + "','" + deviceOs + "','" + appVersion + "');";

                    view.loadUrl( script );
                }
            };

            ( (b0)instanceIdTask ).m( i.a, listener );
        }
        else if ( url.contains( "/myPage/myPageSetting.do" ) )
        {
            boolean autoFlag = c_2.h( context, "autoLogin", "settings" );
            String tk = c_2.g( context, "loginTkn", "settings" );
            String appVer = "";

            try
            {
                PackageInfo info = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
                appVer = info.versionName;

            }
            catch ( PackageManager.NameNotFoundException e )
            {
                appVer = e.getMessage();
            }

            // 펑션 호출
            String script = "javascript:setMemberMobileInfo('" + autoFlag + "','" + tk + "','" + appVer + "');";

            view.loadUrl( script );
        }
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

        boolean ret = false;

        // http, https체크
        if ( url.startsWith( "http://" ) || url.startsWith( "https://" ) )
        {
        }
        else
        {
            try
            {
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
