/*
 * Hosts the app's single WebView screen: onCreate connects the HybridWebView to its progress bar,
 * pull-to-refresh layout, chrome and page clients and a JavaScript bridge named "android", then
 * either posts a stored auto-login token or loads the main page. The activity is also the
 * WebView's DownloadListener. onDownloadStart works out a file name and queues the file with
 * DownloadManager into the public Downloads folder, and downloadCompleteReceiver, registered
 * between onResume and onPause, tries to open each finished download in a viewer app.
 * onActivityResult returns file-chooser results to the chrome client, and onBackPressed walks
 * WebView history before a two-press exit.
 */
package kr.or.galtavik.ksiflms.view;

import androidx.appcompat.app.AppCompatActivity;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.log.LogHelper;
import app.ui.MainValueCallback;
import app.ui.UrlHandlingWebClient;
import app.web.FullscreenChromeClient;
import app.web.JsBridge;
import app.widget.ActivityHolder;
import app.widget.CustomToast;
import common.util.AppUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Objects;

import kr.or.galtavik.ksiflms.R;
import kr.or.galtavik.ksiflms.libweb.HybridWebView;

public class MainActivity extends AppCompatActivity implements DownloadListener {

	/**
	 * Set true at the end of onCreate and false in onDestroy; because it is static, it is shared
	 * by all instances and reflects whichever of those calls ran last.
	 */
	public static boolean isAlive;

	public Context hostContext;
	public HybridWebView webView;
	/**
	 * Holds the activity and the time of the last back press that showed the exit toast;
	 * onBackPressed reads and updates both.
	 */
	public ActivityHolder exitHelper;

	/**
	 * Fetched lazily by whichever of onDownloadStart or the completion receiver runs first, then
	 * reused by both.
	 */
	public DownloadManager downloadManager;

	/**
	 * The clients, download listener and bridge are all attached before any URL is loaded, so the
	 * first page is already handled by them.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hostContext = this;

		// WebView 설정
		setContentView(R.layout.activity_webview);

		webView = findViewById(R.id.webView);
		webView.createProgressBar();

		SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipe_refresh);
		webView.setSwipeRefresh(swipeRefresh);

		webView.historyList.add("/lms/main/main.do");
		webView.setDownloadListener(this);

		final FullscreenChromeClient chromeClient = new FullscreenChromeClient(hostContext);


		webView.setCustomChromeClient(chromeClient);

		UrlHandlingWebClient webClient = new UrlHandlingWebClient(hostContext, webView);
		webView.setCustomWebClient(webClient);


		webView.addJavascriptInterface(new JsBridge(MainActivity.this, webView), "android");

		boolean autoLogin = AppUtils.getBooleanPreference(hostContext, "autoLogin", "settings");
		String loginTkn = AppUtils.getStringPreference(hostContext, "loginTkn", "settings");
		String uuid = AppUtils.getStringPreference(hostContext, "uuid_key", null);

		CookieManager cookieManager =  CookieManager.getInstance();


		// check session cookies
		if(autoLogin == false) {
			// Without auto-login, session cookies are removed so an earlier session does not carry
			// over. removeSessionCookies exists only from API 21, so older devices keep their
			// cookies; the result is reported to MainValueCallback.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				ValueCallback<Boolean> resultCallback = new MainValueCallback(this);
				cookieManager.removeSessionCookies(resultCallback);
			}
		}

		// The login POST runs only when auto-login is on and a non-empty token is stored.
		// Auto-login with an empty token falls through to the plain main-page load and keeps any
		// cookies.
		if(autoLogin == true && !"".equals(loginTkn)) {

			String postBody = null;
			try {
				// Each value is URL-encoded into a form body, so a token "ab+c" is sent as
				// mberLoginTkn=ab%2Bc. If encoding throws, the exception is only printed and no
				// URL is loaded.
				postBody = "mberLoginTkn=" + URLEncoder.encode(loginTkn, "UTF-8") + "&uuid=" + URLEncoder.encode(uuid, "UTF-8") + "&isAutoLogin=" + URLEncoder.encode("true", "UTF-8");
				webView.postUrl("https://www.portal.example/lms/login/loginExec.do?", postBody.getBytes());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		} else {

			/* URL Load */
			webView.loadUrl("https://www.portal.example/lms/main/main.do");
		}

		isAlive = true;
		exitHelper = new ActivityHolder(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isAlive = false;

		// WebView의 모든 자원을 해제한다.
		webView.destroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The chrome client keeps the callback of the file chooser it opened. The parsed result is
		// passed to it, or null when the user cancelled, and the field is then cleared so the page
		// gets one answer and the next chooser starts fresh.
		final FullscreenChromeClient chromeClient = webView.getChromeClient();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (chromeClient.filePathCallback != null) {

				chromeClient.filePathCallback.onReceiveValue(
					WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
				chromeClient.filePathCallback = null;
			}
		} else {
			Objects.requireNonNull(chromeClient);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// CookieSyncManager 동기화를 중지한다.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.getInstance().stopSync();
		}

		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, so the exception is logged instead of failing the pause; onResume
			// registers it again.
			unregisterReceiver(downloadCompleteReceiver);
		} catch (IllegalArgumentException ex) {
			LogHelper.warn(ex.getMessage());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// CookieSyncManager 동기화를 시작한다.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.getInstance().startSync();
		}

		// Because the receiver is registered here, completion broadcasts are handled only while
		// the activity is resumed. A download that finishes in the background is not opened
		// automatically.
		IntentFilter downloadCompleteFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		registerReceiver(downloadCompleteReceiver, downloadCompleteFilter);
	}

	@Override
	public void onBackPressed() {
		// Back first steps through WebView history; the exit logic below runs only when there is
		// no page to return to.
		if (webView.canGoBack()) {
			webView.goBack();
			return;
		}

		// 2초 안에 다시 누르면 종료한다.
		ActivityHolder holder = exitHelper;
		Objects.requireNonNull(holder);
		// A first press at 10000 ms when timeStamp is 0 exceeds 0 + 2000, so it shows the toast
		// and stores 10000. A second press at 11500 is not above 12000, so the activity finishes.
		// A press at 13000 would show the toast again.
		long pressedTime = System.currentTimeMillis();
		long limitTime = holder.timeStamp + 2000L;
		long currentTime = System.currentTimeMillis();

		if (pressedTime > limitTime) {
			holder.timeStamp = currentTime;
			CustomToast toast = new CustomToast(holder.activity.getApplicationContext());
			toast.messageView.setText(R.string.app_finish);
			toast.show();
		} else if (currentTime <= holder.timeStamp + 2000L) {
			holder.activity.finish();
		}
	}

	@Override
	public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
		// Storage Permissions
		int permissionCheck = ContextCompat.checkSelfPermission(hostContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(
				MainActivity.this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				300);

			return;
		}

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(
				MainActivity.this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				200);
		}

		LogHelper.info("-----------------------------------------------------------------------");
		LogHelper.info("url : " + url);
		LogHelper.info("userAgent : " + userAgent);
		LogHelper.info("contentDisposition : " + contentDisposition);
		LogHelper.info("mimetype : " + mimetype);
		LogHelper.info("contentLength : " + contentLength + " bytes");
		LogHelper.info("-----------------------------------------------------------------------");


		// Stays empty when a Content-Disposition header is present but has no filename= after its
		// first character.
		String fileName = "";

		if (contentDisposition != null) {
			// 로컬에 저장할 파일 이름을 추출한다.
			final String FILENAME = "filename=";
			int startIndex = contentDisposition.indexOf(FILENAME);

			if(startIndex > 0) {
				// Takes the text after "filename=" without its quotes: `attachment; filename="a.pdf"`
				// and `attachment; filename=a.pdf` both yield a.pdf. A header that begins with
				// "filename=" (index 0) leaves the name empty.
				fileName = contentDisposition.substring(startIndex + FILENAME.length()).replace("\"", "");
			}
		} else {
			// Guess the file name from the url.
			List<String> pathSegmentList = Uri.parse(url).getPathSegments();
			// When no header is given, the last path segment is used, so /files/report.pdf gives
			// report.pdf.
			fileName = pathSegmentList.get(pathSegmentList.size() - 1);
		}

		try {
			// Percent escapes and '+' are decoded, so a%20b+c.pdf becomes "a b c.pdf"; if decoding
			// fails, the undecoded name is kept.
			fileName = URLDecoder.decode(fileName, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			LogHelper.warn(ex.getMessage());
		}

		// Applied after decoding, so separators that were percent-encoded are also removed before
		// the name is used as a destination.
		fileName = baseFileName(fileName);

		if (downloadManager == null) {
			downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		}

		final Uri downloadUri = Uri.parse(url);
		final DownloadManager.Request request = new DownloadManager.Request(downloadUri);

		request.setTitle(fileName);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		// Creates the public Downloads folder if it is missing, before the request is pointed at
		// it.
		final File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (!downloadDir.exists())
			downloadDir.mkdirs();

		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

		// The returned id is the value that later arrives as EXTRA_DOWNLOAD_ID in the completion
		// broadcast.
		long downloadId = downloadManager.enqueue(request);

		LogHelper.debug("-----------------------------------------------------------------------");
		LogHelper.debug("downloadUrl : " + url);
		LogHelper.debug("fileName : " + fileName);
		LogHelper.debug("downloadId : " + downloadId);
		LogHelper.debug("-----------------------------------------------------------------------");
	}

	/**
	 * Keeps only the text after the last '/' or '\', so "../x/a.pdf" gives "a.pdf" and "dir\b.txt"
	 * gives "b.txt"; a bare "." or ".." becomes empty.
	 */
	private static String baseFileName(String name) {
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (".".equals(base) || "..".equals(base)) {
			return "";
		}
		return base;
	}

	/**
	 * Runs for each download-complete broadcast while registered. It looks up the file for the
	 * broadcast's id, chooses a MIME type and asks the system to open the file.
	 */
	public BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (downloadManager == null) {
				downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			}

			// The completion toast is shown before the extras are checked, so it also appears for
			// downloads that give no file to open.
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				Toast.makeText(context, "\ub2e4\uc6b4\ub85c\ub4dc\uac00 \uc644\ub8cc\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();

				Bundle extras = intent.getExtras();

				if (extras == null)
					return;

				// Bundle.getLong returns 0 when the extra is absent.
				long downloadId = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);

				Uri localUri = downloadManager.getUriForDownloadedFile(downloadId);
				String downloadedMimeType = downloadManager.getMimeTypeForDownloadedFile(downloadId);

				// A failed or cancelled download has no file, so nothing is opened.
				if (localUri == null)
					return;

				// Reads the DATA column of the downloaded file's content entry to get a
				// file-system path; the path is null when there is no row or the column does not
				// exist.
				Cursor cursor = context.getContentResolver().query(localUri, null, null, null, null);
				int dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

				String path = cursor.moveToNext() && dataColumn >= 0 ? cursor.getString(dataColumn) : null;

				cursor.close();

				LogHelper.debug("-----------------------------------------------------------------------");
				LogHelper.debug("localUri : " + localUri.toString());
				LogHelper.debug("path : " + path);
				LogHelper.debug("mimeType : " + downloadedMimeType);
				LogHelper.debug("-----------------------------------------------------------------------");

				// NEW_TASK is set because the activity is started from the receiver's context
				// rather than directly from this activity.
				final Intent openIntent = new Intent(Intent.ACTION_VIEW);
				openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// When DownloadManager reports no MIME type, one is derived from the file
				// extension. For example, "/x/report.hwp" gives "hwp", which gives
				// "application/hwp". If MimeTypeMap finds no extension, the text after the last
				// '.' is used; with no '.', that is the whole path. Without a path in the table, the
				// download's own URI is opened.
				if (TextUtils.isEmpty(downloadedMimeType) && path != null) {
					String extension = MimeTypeMap.getFileExtensionFromUrl(path);

					if (TextUtils.isEmpty(extension)) {
						extension = path.substring(path.lastIndexOf(".") + 1, path.length());
					}

					if (TextUtils.isEmpty(extension)) {
						extension = null;
					}

					LogHelper.debug("extenstion : " + extension);

					String mimeType = null;

					if (!TextUtils.isEmpty(extension)) {
						switch (extension) {
							case "hwp": {
								mimeType = "application/hwp";
								break;
							}
							case "pdf": {
								mimeType = "application/pdf";
								break;
							}
							case "doc":
							case "docx": {
								mimeType = "application/msword";
								break;
							}
							case "ppt":
							case "pptx": {
								mimeType = "application/vnd.ms-powerpoint";
								break;
							}
							case "xls":
							case "xlsx": {
								mimeType = "application/vnd.ms-excel";
								break;
							}
							case "txt":
								mimeType = "text/plain";
								break;
							default:
								mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
								break;
						}

						LogHelper.debug("mimeType : " + mimeType);

						if (TextUtils.isEmpty(mimeType)) {
							mimeType = null;
						}
					}

					// This branch opens the file by its file path, using the derived type or null
					// when none was found.
					openIntent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
				} else {
					openIntent.setDataAndType(localUri, downloadedMimeType);
				}

				// An ActivityNotFoundException means no installed app handles this data and type;
				// in that case the path is shown in a long toast instead.
				try {
					context.startActivity(openIntent);
				} catch (ActivityNotFoundException ex) {
					LogHelper.warn(ex.getMessage());

					Toast.makeText(context,
						String.format("\ud30c\uc77c \ub2e4\uc6b4\ub85c\ub4dc\uac00 \uc644\ub8cc\ub418\uc5c8\uc2b5\ub2c8\ub2e4.\n%1$s\uc5d0\uc11c \ud655\uc778\ud558\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.", path),
						Toast.LENGTH_LONG).show();
				}
			}

		}
	};
}
