/*
 * Exposes methods to page JavaScript through @JavascriptInterface: opening a URL in a separate
 * ActHybridWeb screen, reporting the app version, showing a toast, opening settings, and storing
 * the auto-login flag and token. HybridWebViewClient reads the stored flag and token back when the
 * settings page finishes loading. WebView runs these methods on a background thread, not the UI
 * thread.
 */
package app.web;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import app.log.LogHelper;

import common.util.AppUtils;

import kr.or.galtavik.ksiflms.libweb.HybridWebView;
import kr.or.galtavik.ksiflms.view.ActHybridWeb;
import kr.or.galtavik.ksiflms.view.ActSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 이 클래스는 자바스크립트에서 자바를 호출 할 때 사용한다.
 */
public class JsBridge
{
    // -------------------------------------------------------------------------------------------------
    // 변수
    // -------------------------------------------------------------------------------------------------

    public Activity activity;

    // -------------------------------------------------------------------------------------------------
    // 생성자
    // -------------------------------------------------------------------------------------------------

    /**
     * 생성자
     */
    public JsBridge( Activity activity, HybridWebView webView )
    {
        this.activity = activity;
    }

    // -------------------------------------------------------------------------------------------------
    // 메소드
    // -------------------------------------------------------------------------------------------------

    /**
     * 웹페이지 팝업 열기
     */
    @JavascriptInterface
    public void openWebPopup( String jsonStr )
    {
        // Accepts either JSON such as {"url": "...", "postData": "..."} or a bare URL string.
        String url = "";
        String postData = "";

        LogHelper.info( "data : " + jsonStr );

        if ( !TextUtils.isEmpty( jsonStr ) )
        {

            try
            {
                JSONObject data = new JSONObject( jsonStr );
                // getString throws when "url" is missing, so JSON without it goes to the catch and
                // the whole text is used as the URL; a missing "postData" becomes an empty string.
                url = data.getString( "url" );
                postData = data.optString( "postData" );
            }
            catch ( JSONException e )
            {
                url = jsonStr;
                postData = "";
            }
            finally
            {
                // The screen is opened from finally so it opens whether or not parsing succeeded;
                // empty or null input opens nothing. Request code 200 identifies the result.
                Intent intent = new Intent( activity, ActHybridWeb.class );
                intent.putExtra( "url", url );
                intent.putExtra( "postData", postData );
                activity.startActivityForResult( intent, 200 );
            }
        }
    }

    /**
     * 현재 앱 버전 정보 반환
     */
    @JavascriptInterface
    public String getVerCode()
    {
        return AppUtils.getVersionName( activity );
    }
    
    /**
    * 토스트 메세지 보여주기
    */
    @JavascriptInterface
    public void showToast( String toast )
    {
        Toast.makeText( activity, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * 설정화면으로 이동
     */
    @JavascriptInterface
    public void goSettings()
    {
        activity.startActivity( new Intent( activity, ActSettings.class ) );
    }

    /*
    * 자동로그인 설정하기
    * @param - flag : Y, N
     */
    @JavascriptInterface
    public void autoLoginAtChange( String flag, String tk )
    {
        // Only an exact "Y" turns auto-login on; any other value, including null, turns it off and
        // blanks the stored token.
        if ( "Y".equals( flag ) )
        {
            AppUtils.putBooleanPreference( activity, "autoLogin", true, "settings" );
            AppUtils.putStringPreference( activity, "loginTkn", tk,"settings" );

        }
        else
        {
            AppUtils.putBooleanPreference( activity, "autoLogin", false, "settings" );
            AppUtils.putStringPreference( activity, "loginTkn", "","settings" );
        }
    }
}
