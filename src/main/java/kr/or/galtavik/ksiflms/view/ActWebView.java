/*
 * Shows the "url" extra in a HybridWebView and loads again through onNewIntent when a new intent
 * reaches the running instance. When an intent has no url, or a back press finds no history, the
 * screen finishes. Before finishing, it relaunches MainActivity if the static flag
 * MainActivity.isAlive is false, so closing the web view never leaves the user with no main
 * screen.
 */
package kr.or.galtavik.ksiflms.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import kr.or.galtavik.ksiflms.R;
import kr.or.galtavik.ksiflms.libweb.HybridWebView;

public class ActWebView extends Activity {

    public Context context;
    public HybridWebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_webview);
        this.webView = findViewById(R.id.webView);

        // The progress bar is built in code at wrap-content size, centered inside a FrameLayout,
        // and handed to the web view instead of being declared in the layout.
        ProgressBar bar = new ProgressBar(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        bar.setLayoutParams(params);

        this.webView.setProgressBar(bar);
        this.webView.setSwipeRefresh(findViewById(R.id.swipe_refresh));
        loadUrlFromIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadUrlFromIntent(intent);
    }

    public final void loadUrlFromIntent(Intent intent) {
        String url = intent.getStringExtra("url");

        // Only null counts as "nothing to show"; an empty string is still passed to loadUrl.
        if (url != null) {
            this.webView.loadUrl(url);
        } else {
            if (!MainActivity.isAlive) {
                Intent newIntent = new Intent(this, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
                // stacking a new one.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(newIntent);
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if(this.webView.canGoBack()) {
            this.webView.goBack();
        }
        else {
            if(!MainActivity.isAlive) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
        }
    }
}
