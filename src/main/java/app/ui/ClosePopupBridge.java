/*
 * JavaScript bridge that lets page script close the hybrid web screen. A call to closeWebPopup
 * logs the URL the web client last recorded and then finishes the ActHybridWeb activity held in
 * the field.
 */
package app.ui;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import app.log.LogHelper;
import app.web.JsBridge;

import kr.or.galtavik.ksiflms.libweb.HybridWebView;
import kr.or.galtavik.ksiflms.view.ActHybridWeb;

public class ClosePopupBridge extends JsBridge{

    public final ActHybridWeb hybridWeb;

    public ClosePopupBridge(ActHybridWeb hybridWeb, Activity activity, HybridWebView webView) {
        super(activity, webView);
        this.hybridWeb = hybridWeb;
    }

    /**
     * Page JavaScript can call this method because of this annotation. WebView runs such calls on
     * its own background thread, not on the UI thread.
     */
    @JavascriptInterface
    public void closeWebPopup() {
        LogHelper.info("url : " + hybridWeb.webView.getCurrentUrl());
        hybridWeb.finish();
    }
}
