/*
 * WebView client that hands special link schemes to other apps and trims Back history on entry
 * pages. shouldOverrideUrlLoading opens intent: links in the named installed app, or on that app's
 * store page when it cannot be launched. market:, tel: and mailto: links get system intents,
 * nativecall: links are swallowed, and every other URL goes to HybridWebViewClient. onPageFinished
 * clears WebView history once a login or main action page has loaded.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import java.net.URISyntaxException;

import app.log.LogHelper;
import app.web.HybridWebViewClient;

import kr.or.galtavik.ksiflms.libweb.HybridWebView;

public class UrlHandlingWebClient extends HybridWebViewClient {

    /**
     * Only the context reaches HybridWebViewClient. The context used by the intent branches below
     * is the one that class holds.
     */
    public UrlHandlingWebClient(Context context, HybridWebView webView) {
        super(context);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if(url.contains("mainNewAction.do")){

        }else if(url.contains("mainAction.do")) {


        }
        // Clearing after the page has finished leaves the login or main page as the oldest history
        // entry, so Back cannot go to pages visited before it.
        if(url.contains("loginAction.do") || url.contains("mainAction.do") || url.contains("mainNewAction.do"))
            view.clearHistory();
        super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        final Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();
        final String host = uri.getHost();
        final String path = uri.getPath();

        LogHelper.debug("shouldOverrideUrlLoading url : " + url);

        // 다른 프로세스 실행 (외부 브라우져 및 전화)
        // 내부 URL 및 특수 링크
        if (url.startsWith("intent:")) {
            // index is where the #Intent; marker starts. Without the marker the link is not an
            // intent URI, and returning false lets the WebView load it as usual.
            int index = (!url.contains("#Intent;")) ? -1 : url.indexOf("#Intent;");
            if (index < 0) return false;
            String intentUrl = "";
            String packagename = uri.isHierarchical() ? uri.getQueryParameter("id") : null;
            if (packagename == null) return false;
            try {
                PackageManager packageManager = context.getPackageManager();
                // getLaunchIntentForPackage returns null when the package is missing or has no
                // launcher activity. The throw sends that case into the same store fallback that
                // startActivity failures reach.
                Intent intent = packageManager.getLaunchIntentForPackage(packagename);
                if (intent == null) {
                    throw new ActivityNotFoundException();
                }
                // NEW_TASK is required when the context is not an Activity, and it puts the other
                // app in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            catch(ActivityNotFoundException e) {
                int indexAppStore = index + "#Intent;".length();
                int indexAppStoreEnd = (!url.contains(";end;")) ? -1 : url.indexOf(";end;");

                if(indexAppStoreEnd < 0) indexAppStoreEnd = url.length();
                url.substring(indexAppStore, indexAppStoreEnd);

                // 설치되지 않은 앱은 마켓 페이지로 이동
                intentUrl = "market://details?id=" +  packagename;
                Uri marketUri = Uri.parse(intentUrl);
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                context.startActivity(marketIntent);
                return true;
            }
            // Returning true tells the WebView that the link was handled and must not be loaded.
            return true;

        }else if (url.startsWith("market://")) {
            // 직접 구글 설치시
            try {
                // intent로 파싱
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // 설치 페이지로 이동
                    context.startActivity(intent);
                }
                // Returns true even when parsing gives no intent, so the WebView never loads a
                // market: link that parses.
                return true;
            } catch (URISyntaxException e) {
                // After the warning, control leaves the if chain and the URL reaches the parent
                // client at the end.
                LogHelper.warn(e.getMessage());
            }
        }else if (url.startsWith("tel:")) {
            // ACTION_DIAL only opens the dialer with the number filled in. It does not place the
            // call, so no call permission is needed.
            Intent callPhone = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            context.startActivity(callPhone) ;
            return true;
        }else if (url.startsWith("mailto:")) {
            // ACTION_SENDTO with a mailto: URI offers only apps that handle email addresses.
            Intent mailTo = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            context.startActivity(mailTo) ;
            return true;
        }else if (url.startsWith("nativecall://")) {
            // 호출 이름만 읽고 로딩은 막음
            String nativeCallName = url.split("[/?]")[2];
            return true;
        }

        // Every other scheme, http and https included, is decided by HybridWebViewClient.
        return super.shouldOverrideUrlLoading(view, url);
    }

}
