/*
 * Handles a WebView's browser-chrome callbacks: file picking, pop-up windows opened by script,
 * JavaScript alert and confirm boxes, and fullscreen custom views. onShowCustomView and
 * onHideCustomView share customView, customViewCallback, fullscreenHolder and originalOrientation.
 * Showing places the view inside a black, touch-absorbing holder on the activity's decor view and
 * hides the system bars, and hiding undoes both. Most UI steps run only when the constructor's
 * context is an Activity and are skipped otherwise. The file chooser starts its picker with
 * request code 300 and leaves the page's callback in the public filePathCallback field, because
 * nothing in this class delivers the picked files.
 */
package app.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import app.log.LogHelper;

public class FullscreenChromeClient extends WebChromeClient
{
    // -------------------------------------------------------------------------------------------------
    // 변수
    // -------------------------------------------------------------------------------------------------

    public static final FrameLayout.LayoutParams FULLSCREEN_PARAMS =
            new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

    /**
     * Holds the callback from the latest onShowFileChooser; this class answers it only when a
     * newer request replaces it.
     */
    public ValueCallback<Uri[]> filePathCallback;

    public Context context;
    public View customView;
    public CustomViewCallback customViewCallback;
    public FrameLayout fullscreenHolder;
    /**
     * The orientation that was requested before fullscreen, put back when the custom view is
     * hidden.
     */
    public int originalOrientation;

    // -------------------------------------------------------------------------------------------------
    // 생성자
    // -------------------------------------------------------------------------------------------------

    /**
     * 생성자
     */
    public FullscreenChromeClient( Context context )
    {
        this.context = context;
    }

    // -------------------------------------------------------------------------------------------------
    // 메소드
    // -------------------------------------------------------------------------------------------------

    @Override
    public boolean onShowFileChooser( WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams )
    {
        // An earlier request that is still open is answered with null, which WebView treats as
        // cancelled, before the new callback takes its place; otherwise that earlier request would
        // never complete.
        if ( this.filePathCallback != null )
        {
            this.filePathCallback.onReceiveValue( null );

            this.filePathCallback = null;
        }

        this.filePathCallback = filePathCallback;

        String acceptType;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && fileChooserParams.getAcceptTypes() != null )
        {
            acceptType = fileChooserParams.getAcceptTypes()[ 0 ];
        }
        else
        {
            acceptType = "";
        }

        if ( acceptType == null || "".equals( acceptType ) || "*/*".equals( acceptType ) || "image/*".equals( acceptType ) )
        {
            acceptType = "image/*";
        }
        else if ( "audio/*".equals( acceptType ) )
        {
            acceptType = "audio/*";
        }

        Intent intent = new Intent( Intent.ACTION_GET_CONTENT );
        intent.addCategory( Intent.CATEGORY_OPENABLE );

        if ( "audio/*".equals( acceptType ) )
        {
            // For audio, the get-content action is replaced by the sound-recording action, so the
            // user is offered a recorder instead of a file picker.
            intent.setAction( MediaStore.Audio.Media.RECORD_SOUND_ACTION );
        }

        // Allows several selections, which matches the Uri[] the callback takes.
        intent.putExtra( Intent.EXTRA_ALLOW_MULTIPLE, true );
        intent.setType( acceptType );

        // Without an Activity nothing is started, yet true is still returned and the callback
        // stays pending in filePathCallback.
        if ( context instanceof Activity )
        {
            ( (Activity)context ).startActivityForResult( Intent.createChooser( intent, "파일 선택" ), 300 );
        }

        return true;
    }

    /**
     * Answers a script's request for a new window by building a second WebView, showing it in a
     * plain Dialog and handing it back through the transport in resultMsg, so WebView loads the
     * requested page into it. When the page closes that window by script, the dialog is dismissed.
     */
    @Override
    @SuppressLint( "SetJavaScriptEnabled" )
    public boolean onCreateWindow( WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg )
    {
        LogHelper.debug( "isDialog : " + isDialog + ", isUserGesture : " + isUserGesture );

        // 새로운 WebView 생성
        WebView smallWebView = new WebView( context );

        // 웹 뷰 설정
        WebSettings webSettings = smallWebView.getSettings();
        webSettings.setJavaScriptEnabled( true );
        webSettings.setSupportMultipleWindows( true );
        webSettings.setUseWideViewPort( true );
        webSettings.setAllowFileAccess( true );
        webSettings.setAllowContentAccess( true );
        webSettings.setDomStorageEnabled( true );
        webSettings.setBuiltInZoomControls( true );
        webSettings.setLoadWithOverviewMode( true );
        webSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );
        webSettings.setTextZoom( 100 );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            webSettings.setMixedContentMode( WebSettings.MIXED_CONTENT_NEVER_ALLOW );
        }

        // The app marker is appended only when it is absent, so the user agent never carries it
        // twice; an empty user agent is left as it is.
        String userAgent = webSettings.getUserAgentString();

        if ( !TextUtils.isEmpty( userAgent ) && ! userAgent.contains( "exampleWebApp" ) )
        {
            webSettings.setUserAgentString( userAgent + ";" + "exampleWebApp" );

            LogHelper.debug( "User Agent : " + webSettings.getUserAgentString() );
        }

        // 새로운 다이얼로그 생성
        final Dialog dialog = new Dialog( context );
        dialog.setContentView( smallWebView );

        dialog.show();

        // 새로운 WebView 쿠키 적용
        CookieManager cookieManager = CookieManager.getInstance();
        // CookieManager is one instance for the whole process, so cookie acceptance is switched on
        // for every WebView in the app, while the third-party setting applies only to the pop-up
        // view.
        cookieManager.setAcceptCookie( true );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            cookieManager.setAcceptThirdPartyCookies( smallWebView, true );
        }

        // The pop-up gets its own minimal chrome client whose only job is to dismiss the dialog on
        // window close; alerts and file choosers in the pop-up are not routed through this class.
        smallWebView.setWebChromeClient( new WebChromeClient()
        {
            @Override
            public void onCloseWindow( WebView window )
            {
                dialog.dismiss();
            }
        } );

        // 새 창으로 url을 load
        WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
        // The transport in resultMsg receives the new view, and sending the message lets WebView
        // go on and load the target into it.
        transport.setWebView( smallWebView );
        resultMsg.sendToTarget();

        return true;
    }

    @Override
    public void onHideCustomView()
    {
        // With nothing shown there is nothing to undo, so repeated hide calls do nothing.
        if ( customView == null )
        {
            return;
        }

        if ( context instanceof Activity )
        {
            // The bars are restored before the fields are cleared because setImmersiveMode(false)
            // also resets the flags on customView, which it can only do while customView is still
            // set.
            Activity activity = (Activity)context;

            // 전체화면 끝
            setImmersiveMode( false );

            // Remove the custom view
            FrameLayout decor = (FrameLayout)activity.getWindow().getDecorView();
            decor.removeView( fullscreenHolder );

            // Clearing these fields lets the next onShowCustomView be accepted instead of being
            // refused as a second view.
            fullscreenHolder = null;
            customView = null;

            // Lets WebView know that the fullscreen view was removed.
            customViewCallback.onCustomViewHidden();

            // Restore the old orientation.
            activity.setRequestedOrientation( originalOrientation );
        }
    }

    /**
     * Shows the alert text in a dialog that back or an outside touch cannot dismiss, so OK is the
     * only way out; OK confirms the JsResult and the paused script resumes. Returning true stops
     * WebView from showing its own dialog.
     */
    @Override
    public boolean onJsAlert( WebView view, String url, String message, JsResult result )
    {
        new AlertDialog.Builder( view.getContext() )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        result.confirm();
                    }
                } )
                .setCancelable( false )
                .create()
                .show();

        return true;
    }

    /**
     * OK confirms, which the page sees as true, while Cancel or backing out of the dialog cancels,
     * which it sees as false.
     */
    @Override
    public boolean onJsConfirm( WebView view, String url, String message, final JsResult result )
    {
        new AlertDialog.Builder( view.getContext() )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        result.confirm();
                    }
                } )
                .setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        result.cancel();
                    }
                } )
                .setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    public void onCancel( DialogInterface dialog )
                    {
                        result.cancel();
                    }
                } )
                .create()
                .show();

        return true;
    }

    /**
     * The requestedOrientation argument is not used and this variant takes the same path as the
     * two-argument one, so the screen orientation is not changed on entry.
     */
    @Override
    public void onShowCustomView( View view, final int requestedOrientation, CustomViewCallback callback )
    {
        onShowCustomView( view, callback );
    }

    @Override
    public void onShowCustomView( View view, CustomViewCallback callback )
    {
        // if a view already exists then immediately terminate the new one
        if ( customView != null )
        {
            callback.onCustomViewHidden();

            return;
        }

        if ( context instanceof Activity )
        {
            Activity activity = (Activity)context;

            // Saved so that onHideCustomView can restore it.
            originalOrientation = activity.getRequestedOrientation();

            FrameLayout decor = (FrameLayout)activity.getWindow().getDecorView();
            // The holder paints black behind the view and consumes touches, so taps do not reach
            // the page underneath.
            fullscreenHolder = new FullscreenContainer( activity );
            fullscreenHolder.addView( view, FULLSCREEN_PARAMS );
            // Adding the holder to the decor view makes it cover the whole window, not just the
            // WebView's area.
            decor.addView( fullscreenHolder, FULLSCREEN_PARAMS );
            customView = view;

            // 전체 화면
            setImmersiveMode( true );

            // The callback is stored only when the view was placed; without an Activity both
            // customView and the callback stay null, so a later hide returns early.
            customViewCallback = callback;
        }

        super.onShowCustomView( view, callback );
    }

    /**
     * 전체화면 모드 적용
     */
    public final void setImmersiveMode( boolean isImmersive )
    {
        // Works on the system UI flags of the activity window's decor view and does nothing when
        // the context is not an Activity.
        if ( context instanceof Activity )
        {
            int newUiOptions;
            Window window = ( (Activity)context ).getWindow();

            int uiOptions = window.getDecorView().getSystemUiVisibility();

            if ( isImmersive )
            {
                // Entering fullscreen keeps the existing flags and adds three; the sticky flag
                // keeps the bars hidden after the user briefly swipes them in.
                newUiOptions = uiOptions;
                newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;        // 화면 하단 가운데 있는 네비게이션 바 숨김처리
                newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;             // 상태 바 숨김
                newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;       // 전체화면 유지
            }
            else
            {
                // 모든 UI 플래그 해제
                newUiOptions = 0;

                // Leaving fullscreen sets the flags to 0, not just removing the three that were
                // added, so every flag goes; the custom view's own flags are reset as well.
                if ( customView != null )
                {
                    customView.setSystemUiVisibility( 0 );
                }
            }

            window.getDecorView().setSystemUiVisibility( newUiOptions );
        }
    }

    // -------------------------------------------------------------------------------------------------
    // 기타 클래스
    // -------------------------------------------------------------------------------------------------

    /**
     * 풀스크린 컨테이너
     */
    public static class FullscreenContainer extends FrameLayout
    {
        // --------------------------------------------------------------------------------------------
        // 생성자
        // --------------------------------------------------------------------------------------------

        /**
         * 생성자
         */
        public FullscreenContainer( Context context )
        {
            super( context );

            // The black background shows around content that does not fill the screen.
            setBackgroundColor( ContextCompat.getColor( context, android.R.color.black ) );
        }

        // --------------------------------------------------------------------------------------------
        // onTouchEvent
        // --------------------------------------------------------------------------------------------

        /**
         * 터치 이벤트를 모두 소비한다.
         */
        @Override
        public boolean onTouchEvent( MotionEvent event )
        {
            // Consuming every touch that reaches the holder stops it from passing to the views
            // beneath.
            return true;
        }
    }
}
