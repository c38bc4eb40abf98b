package com.fennelin.ecom.mads;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennelin.ecom.mads.adtypes.AdapterFactory;
import com.fennelin.ecom.mads.download.DownloadReport;
import com.fennelin.ecom.mads.util.DeviceUtils;
import com.fennelin.ecom.mads.util.ExceptionReporter;
import com.fennelin.ecom.mads.util.LogUtils;
import com.fennelin.ecom.mads.util.SDKUtils;
import com.fennelin.ecom.mads.util.StringUtils;

/**
 * WebView that shows one ad page, reports every navigation as a click and hands "t" targets to an
 * adapter.
 */
public class AdWebView extends WebView implements
		ViewTreeObserver.OnGlobalLayoutListener {

	public interface AdClickListener {
		public void onClick(String url);
	}

	/**
	 * The timeout interval.
	 */
	private static final int TIMEOUT = 10000;
	/**
	 * The delay interval for the Runnable
	 */
	private static final int DELAY = 1000;
	/**
	 * The default width.
	 */
	protected static final int DEFAULT_WIDTH = 100;
	/**
	 * The default height.
	 */
	protected static final int DEFAULT_HEIGHT = 100;

	/**
	 * Tracks if the page has been successfully loaded once.
	 */
	private boolean pageLoaded;
	/**
	 * The Handler for the TimeOutRunnable
	 */
	private Handler timeoutHandler;
	/**
	 * The Runnable to wait for the timeout
	 */
	private TimeOutRunnable timeoutRunnable;

	private AdClickListener adClickListener;

	private AdListener adListener;
	private Context context;

	/**
	 * The timeout Runnable.
	 */
	public class TimeOutRunnable implements Runnable {

		int lastProgress = 0;
		int stuckCount = 0;

		/**
		 * Each cycle this Runnable is executed the progress of the webview is
		 * checked. If the webview finished, then this Runnable stops. If
		 * the WebView's progress has stayed the same for 10 executions,
		 * then it's assumed the ad is stuck. Otherwise, it waits
		 * {@link #DELAY}, then executes this Runnable again.
		 */
		public void run() {
			int progress = getProgress();
			if (progress == 100 || !cancelled) {
				LogUtils.d("TimeOutRunnable", cancelled ? "TimeOutRunnable: Finished loading."
                        : "TimeOutRunnable: Cancelled.");
				return;
			} else {
				if (lastProgress == progress) {
					stuckCount++;
					if (stuckCount == 10) {
						try {
							// The AdWebView is stuck...
							LogUtils.w("TimeOutRunnable",
									"TimeOutRunnable: Timeout reached!");
							stopLoading();
						} catch (Exception e) {
							ExceptionReporter.getInstance().report(e);
							LogUtils.e("AdWebView",
									"TimeOutRunnable caught exception", e);
						}
						return;
					}

				}
				lastProgress = progress;
				// Not stuck yet - continue to test
				timeoutHandler.postDelayed(this, DELAY);
				return;
			}

		}

		/**
		 * The check keeps running only while this flag is true; when it is
		 * false the Runnable stops and logs that it was cancelled.
		 */
		boolean cancelled = true;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public AdWebView(Context context) {
		super(context);

		// setLayerType exists from API 11 (HONEYCOMB), hence the TargetApi annotation. DeviceUtils
		// decides whether software rendering is used.
		if (DeviceUtils.shouldUseSoftwareLayer()) {
			setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		
		this.context = context;

		initialize(context);

	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(
				MeasureSpec.makeMeasureSpec(DEFAULT_WIDTH, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(DEFAULT_HEIGHT, MeasureSpec.EXACTLY));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@SuppressWarnings("deprecation")
	private void initialize(Context context) {
		SDKUtils.setContext(getContext());

		// WebView settings are skipped in edit mode (layout editor preview).
		if (!isInEditMode()) {
			getSettings().setPluginState(WebSettings.PluginState.ON);
			// 1048576 bytes is a 1 MiB app cache.
			getSettings().setAppCacheMaxSize(1048576);
			// Cached resources are used even when expired; the network is used only on a miss.
			getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			getSettings().setAppCacheEnabled(true);
			getSettings().setUseWideViewPort(false);
			getSettings().setLoadWithOverviewMode(false);
			// Enable javascript.
			getSettings().setJavaScriptEnabled(true);
			// Turn off all zoom controls.
			getSettings().setSupportZoom(false);
			getSettings().setBuiltInZoomControls(false);
		}
		// Remove the scroll bars.
		setScrollContainer(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setBackgroundColor(Color.TRANSPARENT);
		// No page has been loaded yet.
		pageLoaded = false;
		if (!isInEditMode()) {
		}
		// The GONE set below is undone in onPageFinished.
		setWebViewClient(webViewClient);
		setWebChromeClient(chromeClient);
		// Hidden until the ad page finishes loading.
		setVisibility(View.GONE);
	}

	public void setAdClickListener(AdClickListener adClickListener) {
		this.adClickListener = adClickListener;
	}

	WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onLoadResource(WebView view, String url) {
			LogUtils.d("AdWebView", "load resource:" + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			{
				super.onPageFinished(view, url);
				pageLoaded = true;
				view.setVisibility(View.VISIBLE);
				if (null != adListener) {
					adListener.onShowAd();
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			LogUtils.d("AdWebView", "error:" + description);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation inside the ad counts as a click and is reported before the URL is
			// inspected.
			if (null != adClickListener) {
				adClickListener.onClick(url);
			}
			Uri parsedUri = Uri.parse(url);

			// an opaque link such as mailto: has no query to read
			String targetUrlString = parsedUri.isOpaque() ? null : parsedUri.getQueryParameter("t");
			// Without a "t" target, returning false lets the WebView load the URL itself.
			if (null == targetUrlString
					|| "".equals(targetUrlString.trim())) {
				return false;
			}

			// "e" is accepted only as 1, 2 or 3, and "ot" only as 1 or 2. Anything else, including
			// a parse failure, keeps the default 1.
			int exe = 1;
			try {
				String str = parsedUri.getQueryParameter("e");
				if (!StringUtils.isEmpty(str)) {
					str = str.trim();
					if ("1".equals(str) || "2".equals(str) || "3".equals(str)) {
						exe = Integer.parseInt(parsedUri.getQueryParameter("e"));
					}
				}
			} catch (Exception e) {
				ExceptionReporter.getInstance().report(e);
			}
			
			int ot = 1;
			try {
				String str = parsedUri.getQueryParameter("ot");
				if (!StringUtils.isEmpty(str)) {
					str = str.trim();
					if ("1".equals(str) || "2".equals(str)) {
						ot = Integer.parseInt(parsedUri.getQueryParameter("ot"));
					}
				}
			} catch (Exception e) {
				ExceptionReporter.getInstance().report(e);
			}
			if (exe == 2) {

				String adIdStr = parsedUri.getQueryParameter("ideaid"); // id
				String pageName = parsedUri.getQueryParameter("pn");// packagename

				DownloadReport.setIds(parsedUri.getQueryParameter("mmid"), parsedUri.getQueryParameter("muid"));
				
				// The suffix is added only when ideaid or pn is present; when both are empty the
				// target is unchanged.
				if (!TextUtils.isEmpty(adIdStr)
						|| !TextUtils.isEmpty(pageName)) {
					
					
					// The target length is taken before the suffix is added. For target "abc",
					// ideaid 7 and no pn:
					// "abc?&fennelin_adId=7&fennelin_pkNname=&fennelin_length=3".
					int pkgLength = targetUrlString.length();
					
					targetUrlString = new StringBuffer(targetUrlString).append(
							"?").append("&")
							.append("fennelin_adId").append(
									"=").append(
									null == adIdStr ? "" : adIdStr).append(
									"&").append(
									"fennelin_pkNname").append(
									"=")
							.append(null == pageName ? "" : pageName).append(
									"&").append(
									"fennelin_length").append(
									"=").append(
									pkgLength).toString();
				}
				
			}

			// The adapter chosen by exe and ot decides whether the WebView still handles the URL.
			return AdapterFactory.create(exe, ot).handleUrl(context, Uri.parse(targetUrlString), view);
		}

	};
	WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			LogUtils.d("AdWebView", message);
			// Returning false lets the WebView apply its default alert handling.
			return false;
		}
	};

	public void onGlobalLayout() {
	}

	@Override
	public void loadData(String data, String mimeType, String encoding) {
		// Reset our progress for our next load.
		pageLoaded = false;
		// timeout
		if (timeoutRunnable == null)
			timeoutRunnable = new TimeOutRunnable();
		// Each load restarts the stuck count. The first check runs TIMEOUT (10 s) after the load,
		// and later checks run DELAY (1 s) apart.
		timeoutRunnable.stuckCount = 0;

		// A new Handler per load, bound to the calling thread's Looper.
		timeoutHandler = new Handler();

		timeoutHandler.postDelayed(timeoutRunnable, TIMEOUT);
		super.loadData(data, mimeType, encoding);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

}
