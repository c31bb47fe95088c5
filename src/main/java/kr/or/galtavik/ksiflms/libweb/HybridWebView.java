/*
 * WebView that configures itself for the hybrid app and offers pull-to-refresh, a loading spinner
 * and an offline screen. The constructor sets JavaScript, DOM storage, no-cache and viewport
 * options, tags the user agent, installs default web and chrome clients, and registers a
 * connectivity receiver that destroy() must unregister. The spinner and swipe layout are stored
 * here and handed to the current web client, so setCustomWebClient re-links them after a client
 * swap. The current page URL always comes from the web client, and both getCurrentUrl and the
 * offline screen's reload button rely on it.
 */
package kr.or.galtavik.ksiflms.libweb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.log.LogHelper;
import app.web.FullscreenChromeClient;
import app.web.HybridWebViewClient;
import app.web.LongClickBlocker;

import common.util.AppUtils;

import java.util.ArrayList;

import kr.or.galtavik.ksiflms.R;

public class HybridWebView extends WebView {

    public static final int         DEFAULT_INDEX = 0;

    public Context context;
    public ArrayList<String> historyList;
    public HybridWebViewClient webClient;
    public FullscreenChromeClient chromeClient;
    public SwipeRefreshLayout swipeRefresh;
    public ProgressBar progressBar;
    /**
     * Tied to the looper of the thread that builds the view, normally the UI thread. It delays
     * re-enabling pull-to-refresh.
     */
    public Handler handler = new Handler();
    public NetworkChangeReceiver networkReceiver;
    /**
     * Child position just after the first HybridWebView in the parent, where the offline screen is
     * inserted.
     */
    public int noInternetIndex;
    /**
     * Inflated on the first disconnect. Once it is non-null, later disconnects insert nothing
     * more.
     */
    public View noInternetView;

    public HybridWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.historyList = new ArrayList<>();

        WebSettings settings = this.getSettings();

        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        // No cache is used, so every load goes to the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        // With multiple windows on, window.open and target=_blank go to the chrome client's
        // onCreateWindow instead of replacing this page.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Text zoom is fixed at 100 percent, so the system font size setting does not scale page
        // text.
        settings.setTextZoom(100);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An HTTPS page may not load any HTTP sub-resources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        String defaultUserAgent = settings.getUserAgentString();
        // The marker is appended after ';' only when it is absent, so the agent carries it exactly
        // once.
        if(!TextUtils.isEmpty(defaultUserAgent) && !defaultUserAgent.contains("eduLmsApp")){
            defaultUserAgent += ";"+"eduLmsApp";
            settings.setUserAgentString(defaultUserAgent);

            LogHelper.debug("User Agent : "+settings.getUserAgentString());
        }

        this.webClient = new HybridWebViewClient(context);
        this.chromeClient = new FullscreenChromeClient(context);

        this.setWebViewClient(this.webClient);
        this.setWebChromeClient(this.chromeClient);


        IntentFilter connectFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkChangeReceiver();
        // Registered on the passed context. Only destroy() unregisters it, so a view that is never
        // destroyed keeps it registered.
        context.registerReceiver(networkReceiver, connectFilter);

        this.setOnLongClickListener(new LongClickBlocker(this));

        // Remote debugging of page content is on only when the app is debuggable. The setting is
        // static and applies to every WebView in the process.
        setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * Adds the bar to this view's parent, hidden, and hands it to the current web client. With no
     * parent yet, nothing happens, so the view must already be in a layout.
     */
    private void setProgress(ProgressBar bar) {
        ViewGroup parentView = (ViewGroup)this.getParent();
        if (parentView != null) {
            parentView.addView(bar);
            bar.setVisibility(GONE);
            this.webClient.progressBar = bar;
        }
    }

    /**
     * Returns null when no web client is set, as after destroy().
     */
    public String getCurrentUrl() {
        if (this.webClient != null)
            return this.webClient.currentUrl;
        return null;
    }

    @Override
    public void reload() {
        super.reload();
    }

    /**
     * Swaps the web client and re-applies the stored swipe layout and progress bar. Those links
     * were held by the old client, so the new one would otherwise lack them.
     */
    public void setCustomWebClient(HybridWebViewClient webViewClient) {
        this.webClient = webViewClient;
        this.setWebViewClient(this.webClient);
        this.setSwipeRefreshLayout(swipeRefresh);
        if (this.webClient != null) {
            this.webClient.progressBar = progressBar;
        }
    }

    /**
     * Sets the flag on the current client only. A later setCustomWebClient does not carry it over.
     */
    public void setHistoryClear(boolean historyClearOnLoad) {
        this.webClient.clearHistoryOnLoad = historyClearOnLoad;
    }

    public void setCustomChromeClient(FullscreenChromeClient chromeClient) {
        this.chromeClient = chromeClient;
        this.setWebChromeClient(this.chromeClient);
    }

    public FullscreenChromeClient getChromeClient() {
        return this.chromeClient;
    }

    /**
     * Pull-down reloads the page. Any scroll away from the top disables the layout, and being back
     * at the top re-enables it one second later, so scrolling up inside the page does not start a
     * refresh.
     */
    private void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefresh) {
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reload();
                }
            });

            // 맨 위에 있을 때만 당겨서 새로고침 허용
            getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if (getScrollY() == 0) {
                        // Each scroll event at the top posts its own delayed enable. Earlier posts
                        // are not cancelled.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefresh.setEnabled(true);
                            }
                        }, 1000);
                    } else {
                        swipeRefresh.setEnabled(false);
                    }
                }
            });
        }
    }

    /**
     * Returns a copy, so callers can change it without touching historyList.
     */
    public ArrayList<String> getClearHistoryList() {
        ArrayList<String> clearList = new ArrayList<>();
        clearList.addAll(this.historyList);
        return clearList;
    }

    public void setSwipeRefresh(SwipeRefreshLayout swipeRefresh) {
        this.swipeRefresh = swipeRefresh;
        setSwipeRefreshLayout(swipeRefresh);
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
        this.setProgress(this.progressBar);
    }

    /**
     * Builds a wrap-content spinner centred through FrameLayout parameters, then attaches it
     * through setProgress.
     */
    public void createProgressBar() {
        this.progressBar = new ProgressBar(context);
        FrameLayout.LayoutParams progressLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        progressLayoutParams.gravity = Gravity.CENTER;
        this.progressBar.setLayoutParams(progressLayoutParams);
        this.setProgress(this.progressBar);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // Action codes are small numbers in one field, not bit flags. Together these masks clear
        // its low three bits and leave flag bits alone, so DONE (6) becomes 0 and then NEXT (5).
        // The keyboard's action key therefore moves to the next field instead of submitting.
        outAttrs.imeOptions &= ~EditorInfo.IME_ACTION_GO;
        outAttrs.imeOptions &= ~EditorInfo.IME_ACTION_SEARCH;
        outAttrs.imeOptions &= ~EditorInfo.IME_ACTION_SEND;
        outAttrs.imeOptions &= ~EditorInfo.IME_ACTION_DONE;
        outAttrs.imeOptions &= ~EditorInfo.IME_ACTION_NONE;
        outAttrs.imeOptions |= EditorInfo.IME_ACTION_NEXT;
        return connection;
    }

    /**
     * Unregisters the receiver before dropping references. Afterwards webClient is null and
     * getCurrentUrl returns null.
     */
    @Override
    public void destroy() {
        if (networkReceiver != null) {
            context.unregisterReceiver(networkReceiver);
        }

        this.context = null;
        this.webClient = null;
        this.chromeClient = null;
        super.destroy();
    }

    /**
     * On a connectivity broadcast that reports no network, inserts the no_internet layout once
     * into the parent, just after the first HybridWebView child. For example, children toolbar,
     * web view, bar put it at index 2, before the bar. Only the disconnect case is handled.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (!AppUtils.isNetworkAvailable(context)) {
                // 연결이 끊기면 웹뷰 바로 뒤에 안내 화면을 추가
                ViewGroup rootView = (ViewGroup)getParent();
                if(noInternetView == null) {
                    noInternetView = View.inflate(getContext(), R.layout.no_internet, null);
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    noInternetView.setLayoutParams(layoutParams);

                    Button refreshButton = noInternetView.findViewById(R.id.relaodBt);
                    refreshButton.setOnClickListener(reloadClickListener);

                    // If no HybridWebView child is found, noInternetIndex keeps its earlier value,
                    // which is 0 the first time.
                    for (int i = 0, j = rootView.getChildCount(); i < j; i ++) {
                        View view = rootView.getChildAt(i);
                        if (view instanceof HybridWebView) {
                            LogHelper.debug("index:"+i);
                            noInternetIndex = i + 1;
                            break;
                        }
                    }
                    rootView.addView(noInternetView, noInternetIndex);
                }
            }
        }
    }

    /**
     * Reloads the URL last recorded by the web client, not the WebView's own URL.
     */
    public View.OnClickListener reloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadUrl(webClient.currentUrl);
        }
    };
}
