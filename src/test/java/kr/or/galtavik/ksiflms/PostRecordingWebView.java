/*
 * Robolectric shadow of WebView.postUrl that keeps the last URL and body, decoded as UTF-8, in
 * public fields the tests read through Shadow.extract.
 */
package kr.or.galtavik.ksiflms;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/** Plays the WebView's part for a POST, which Robolectric's WebView does not record. */
@Implements(WebView.class)
public class PostRecordingWebView extends ShadowWebView {
    /**
     * Overwritten by each call; null until the first POST.
     */
    public String postedUrl;
    public String postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        // The body bytes are read as UTF-8 so tests compare plain form strings.
        postedData = new String(postData, StandardCharsets.UTF_8);
    }
}
