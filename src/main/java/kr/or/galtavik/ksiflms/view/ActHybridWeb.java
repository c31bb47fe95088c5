/*
 * Hosts a HybridWebView that opens the page named by the intent's "url" extra. When a "postData"
 * extra is present, the page is requested with POST. onCreate applies the settings, progress bar,
 * swipe refresh, chrome and web clients and the JavaScript bridge before anything loads, so the
 * first page already gets them. Back presses walk the WebView history and finish the activity only
 * when no history is left.
 */
package kr.or.galtavik.ksiflms.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;

import app.ui.ClosePopupBridge;
import app.ui.UrlHandlingWebClient;
import app.web.FullscreenChromeClient;

import kr.or.galtavik.ksiflms.R;
import kr.or.galtavik.ksiflms.libweb.HybridWebView;

public class ActHybridWeb extends Activity {

    public HybridWebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        webView = findViewById(R.id.webView);

        // WebView 설정
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Caching is off, so every load goes back to the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setTextZoom(100);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mixed content setting exists only from Lollipop on; with NEVER_ALLOW, an HTTPS
            // page cannot load HTTP subresources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // ProgressBar 추가
        webView.createProgressBar();

        // SwipeRefreshLayout 추가
        webView.setSwipeRefresh(findViewById(R.id.swipe_refresh));

        // FullscreenChromeClient, UrlHandlingWebClient 설정
        webView.setCustomChromeClient(new FullscreenChromeClient(this));
        webView.setCustomWebClient(new UrlHandlingWebClient(this, webView));

        // JS 인터페이스 추가 (웹과 앱 간 통신)
        webView.addJavascriptInterface(new ClosePopupBridge(this, this, webView), "android");

        // Intent 분석
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String url = intent.getStringExtra("url");
        String postData = intent.getStringExtra("postData");

        // A missing or empty postData gives a plain GET. Otherwise the bytes are posted to url,
        // encoded in the platform default charset because getBytes is called without an argument.
        if (TextUtils.isEmpty(postData)) {
            webView.loadUrl(url);
        } else {
            webView.postUrl(url, postData.getBytes());
        }
    }

    // 뒤로가기 처리
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

}
