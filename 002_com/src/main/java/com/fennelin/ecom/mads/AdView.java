/*
 * Hosts a web-view ad with a corner logo button and handles fetching, showing and periodically
 * reloading the ad. The constructor builds request settings and child views. requestAd sends the
 * settings URL through AdServerAccess with this view as the response handler. processResponse or
 * processError then hides or fills the view, applies server control values and schedules the next
 * reload. The HTML is passed to the web view through MessageHandler. Visibility and window
 * callbacks pause and resume the reload by way of the shared paused flag, and destroy ends the
 * cycle.
 */
package com.fennelin.ecom.mads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.fennelin.ecom.mads.util.ClickUrlTask;
import com.fennelin.ecom.mads.util.ExceptionReporter;
import com.fennelin.ecom.mads.util.LogUtils;
import com.fennelin.ecom.mads.util.SDKUtils;
import com.fennelin.ecom.mads.util.SpriteUtil;

import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class is the mobile advertisement container.
 * It contains the ad tag and the AdWebView.
 */
public class AdView extends RelativeLayout implements Ad, AdResponseHandler,
		AdWebView.AdClickListener {

	public static enum AdType {
		BANNER, TEXT
	};

	private String userAgent;

	/**
	 * Runs posted HTML loads and the delayed reloadTask; destroy sets it to null, so each user
	 * checks for null first.
	 */
	private MessageHandler handler = new MessageHandler();
	private AdListener adListener;
	private AdServerSettings settings;
	private AdServerAccess serverAccess;

	// use this default reload interval until the server sends one.
	private volatile int reloadIntervalMillis = 30 * 1000;
	private AdLoadTask reloadTask;
	private AdRequest adRequest;

	/**
	 * Starts true and can be switched by setRefreshable or by the server's "refresh" control
	 * value; when false, neither scheduleReload nor cancelReload does anything.
	 */
	private volatile boolean refreshable = true;
	/**
	 * Set only by cancelReload; a later VISIBLE callback clears it and reschedules only if the
	 * view is shown.
	 */
	private volatile boolean paused = false;
	private volatile boolean ready = false;
	private volatile boolean loading = false;
	/**
	 * Stays false until the first response or error, so parent visibility changes before then do
	 * not start or stop reloads.
	 */
	private volatile boolean responded = false;
	private volatile boolean destroyed = false;
	public AdWebView webView;

	private AdType adType = AdType.BANNER;

	private String muid;
	private String mmid;
	private String ideaId = "";

	/**
	 * Guards the loading flag, which is set before an async request and cleared by either result
	 * callback.
	 */
	private Lock lock = new ReentrantLock();

	private boolean isPaused() {
		return paused;
	}

	private void setPause(boolean p) {
		this.paused = p;
	}

	public boolean isReady() {
		return ready;
	}

	public AdView(Context ctx, AdType adType, String aduid) {
		this(ctx, adType, aduid, null);
	}

	public AdView(Context ctx, AdType adType, String aduid, AttributeSet attrs) {
		this(ctx, adType, aduid, attrs, 0);
	}

	public AdView(Context ctx, AdType adType, String aduid, AttributeSet attrs,
			int defStyle) {
		super(ctx, attrs, defStyle);
		// With a non-Activity context, every field built below stays null, so requestAd only logs
		// a warning and scheduleReload does nothing.
		if (!(ctx instanceof Activity)) {
			LogUtils.i("AdView", "AdView was initialized with a Context that wasn't an Activity.");
			return;
		} else {
			if(null==SDKUtils.getContext()){
				SDKUtils.setContext(ctx);
			}
			setGravity(android.view.Gravity.CENTER);
			settings = new AdServerSettings();
			webView = new AdWebView(ctx);
			// The fixed id lets the logo button's ALIGN_RIGHT and ALIGN_BOTTOM rules refer to the
			// web view.
			webView.setId(4096);
			webView.setAdClickListener(this);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, AdGlobals.getScreenSize()[1]);
			addView(webView, lp);
			
			userAgent = SDKUtils.getUserAgent();
			// Joins the two screen-size values with an x, e.g. 480 and 800 give "480x800".
			settings.addSetting("fmt", AdGlobals.getScreenSize()[0] + "x"
					+ AdGlobals.getScreenSize()[1]);
			if (null != aduid) {
				// The id is split at underscores, e.g. "abc_def" gives muid "abc" and mmid "def";
				// both also go on every click URL.
				String[] ids = aduid.split("_");
				muid = ids[0];
				mmid = ids[1];
				settings.addSetting("muid", muid);
				settings.addSetting("mmid", mmid);
			}

			if (null != adType)
				this.adType = adType;

			switch (this.adType) {
			// TEXT sends sty "1" and BANNER sends sty "2"; a null adType keeps the BANNER default.
			case TEXT:
				settings.addSetting("sty", "1");
				break;
			case BANNER:
				settings.addSetting("sty", "2");
				break;
			default:
				break;
			}

			reloadTask = new AdLoadTask(this);

			// A square button of 10 density-scaled pixels, e.g. 20 px at density 2.0.
			int imageBorder = (int) (10 * SDKUtils.getDensity());
			ImageButton imgBtn = new ImageButton(ctx);

			try {
				imgBtn.setBackgroundDrawable(SpriteUtil
						.loadDrawable("assets/fennelin_ecom_mads_logo.png"));
			} catch (Exception e) {
				LogUtils.e("AdView", "Add ad tag", e);
				ExceptionReporter.getInstance().report(e);
			}

			RelativeLayout.LayoutParams lpb = new RelativeLayout.LayoutParams(
					imageBorder, imageBorder);
			lpb.addRule(RelativeLayout.ALIGN_RIGHT, 4096);

			lpb.addRule(RelativeLayout.ALIGN_BOTTOM, 4096);
			lpb.alignWithParent = true;

			imgBtn.setLayoutParams(lpb);
			imgBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent("android.intent.action.VIEW",
							Uri.parse("http://ads.example/"));
					ctx.startActivity(i);
				}
			});
			AdView.this.addView(imgBtn);
		}

	}

	public void loadAd() {
		requestAd(adRequest);
	}

	public void setIdeaId(String ideaId) {
		this.ideaId = ideaId;
	}

	/*
	 * Load new ad if AdServerSettings and AdRequest is valid.
	 */
	protected void requestAd(AdRequest request) {

		if (destroyed) {
			LogUtils.i("AdView", "AdView is destroyed.");
			return;
		}

		if (null == getContext()) {
			return;
		}
		if (isLoading()) {
			LogUtils.i("AdView", "loadAd called while the ad is already loading.");
			return;
		}
		if (null != settings) {
			if (null != request) {
				adRequest = request;
				Map requestParams = request.getRequestMap();
				settings.addSettings(requestParams);
			}
			if (SDKUtils.isOnline()) {
				// Set before the async request starts; processResponse and processError clear it
				// again.
				setLoading(true);
				LocationFinder.SDKLocation sdkLoc = LocationFinder
						.getInstance().getSdkLocation();
				if (null != sdkLoc && sdkLoc.isValid()) {
					settings.addSetting("loc", sdkLoc.latitude + "|"
							+ sdkLoc.longitude);
					settings.addSetting("loc_ds", sdkLoc.address);
				}

				String requestUrl = settings.getRequestUrl() + "&cfgv="
						+ AdSwitchManager.getVersion() + "&ideaid=" + ideaId;
				LogUtils.i("AdView", "[loadAd] Send AdServer request" + requestUrl);
				serverAccess = new AdServerAccess(userAgent, this);
				serverAccess.execute(new String[] { requestUrl });
			} else {
				LogUtils.i("AdView",
						"No network connection - not requesting ads.");
				// Offline, the view hides and processError runs, which notifies the listener and
				// still schedules a retry after the reload interval.
				this.setVisibility(View.GONE);
				processError("No network connection.", new Exception(
						"No network connection"));
			}
		} else
			LogUtils.w("AdView", "AdServerSettings object is null.");
	}
	/*
	 * Cancel loading ad.
	 */
	public void stopLoading() {
		if (null != serverAccess) {
			serverAccess.cancel(true);
		}
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public AdListener getAdListener() {
		return adListener;
	}

	public void setRefreshable(boolean refreshable) {
		this.refreshable = refreshable;
	}

	protected boolean isLoading() {
		lock.lock();
		try {
			return loading;
		} finally {
			lock.unlock();
		}
	}

	protected void setLoading(boolean loading) {
		lock.lock();
		try {
			this.loading = loading;
		} finally {
			lock.unlock();
		}
	}

	private void loadHtml(String html) {
		if (null == handler) {
			LogUtils.i("AdView", "handler is null.");
			return;
		}
		// What 1 is the only message MessageHandler acts on; the HTML is loaded in handleMessage
		// on the handler's thread, not here.
		handler.obtainMessage(1,
				new MessageHolder<String>(this, new String[] { html }))
				.sendToTarget();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Changes to this view's own visibility are ignored because processResponse and
		// processError toggle it themselves; only ancestor changes pause or resume reloading.
		if (!responded || !refreshable || this == changedView) {
			return;
		}

		if (View.VISIBLE == visibility) {
			if (isPaused() && isShown()) {
				LogUtils.d("AdView",
						"[Parent UI onVisibilityChanged -VISIBLE] Start auto reload ad.");
				setPause(false);
				this.scheduleReload();
			}
		} else {
			if(!isPaused()){
	            LogUtils.d("AdView", "[Parent UI onVisibilityChanged -INVISIBLE] Stop auto reload ad.");
	            this.cancelReload();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancelling sets paused, so a later VISIBLE window callback can restart the reload if the
		// view is shown again.
		if(!isPaused()){
			LogUtils.d("AdView", "[onDetachedFromWindow] Stop auto reload ad.");
			this.cancelReload();
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (!refreshable) {
			return;
		}
		if (View.VISIBLE == visibility) {
			if (isPaused() && isShown()) {
				LogUtils.d("AdView",
						"[onWindowVisibilityChanged -VISIBLE] Start auto reload ad.");
				setPause(false);
				this.scheduleReload();
			}
		} else {
			if(!isPaused()){
				LogUtils.d("AdView", "[onWindowVisibilityChanged -GONE -INVISIBLE] Stop auto reload ad.");
				this.cancelReload();
			}
		}
	}

	/**
	 * Expects JSON with an "ad" object holding "content" and a "ctl" object. onReceiveAd fires
	 * before parsing, so a malformed body leads to onReceiveAd followed by onFailedToReceiveAd
	 * through processError.
	 */
	public void processResponse(String responseString) {
		setLoading(false);

		ready = true;

		if (null != responseString && responseString.length() > 0) {
			if (null != adListener)
				adListener.onReceiveAd(this);
			
			JSONObject json = null;
			String adHtml = null;
			try {
				json = new JSONObject(responseString);
				adHtml = ((JSONObject) json.get("ad")).getString("content");

				if (null == adHtml || "".equals(adHtml)) {
					AdView.this.setVisibility(View.GONE);
				} else {
					LogUtils.i("AdView", "Ad found and loading... [" + getId() + "]");
					loadHtml(adHtml);
					int visibility = AdView.this.getVisibility();
					// A hidden view is made visible again, and the old page is cleared first.
					if (View.GONE == visibility || View.INVISIBLE == visibility) {
						if(null!=webView)
							webView.clearView();
						AdView.this.setVisibility(View.VISIBLE);
					}
				}
				applyControl((JSONObject) json.get("ctl"));
			} catch (JSONException e) {
				ExceptionReporter.getInstance().report(e);
				AdView.this.setVisibility(View.GONE);
				LogUtils.e("AdView", responseString, e);
				// processError schedules the reload and sets responded, so returning here skips
				// the duplicate steps below.
				processError("[Banner] json format error!", e);
				return;
			}

		} else {
			if (null != adListener)
				adListener.onFailedToReceiveAd(this);
			AdView.this.setVisibility(View.GONE);
		}
		// Both the empty-body and success paths reach this, so reloading continues even when no ad
		// was found.
		scheduleReload();
		responded = true;
	}

	/**
	 * Removing the pending task first keeps at most one reload queued. Nothing is scheduled while
	 * the view is not shown; the visibility callbacks restart it later.
	 */
	private void scheduleReload() {
		if (refreshable && !isPaused() && null != reloadTask && null != handler
				&& isShown()) {
			handler.removeCallbacks(reloadTask);
			handler.postDelayed(reloadTask, reloadIntervalMillis);
			LogUtils.d("AdView", "Ad reload period interval is "
					+ reloadIntervalMillis + " Milli.");
		}
	}

	private void cancelReload() {
		if (refreshable && null != reloadTask && null != handler) {
            setPause(true);
			handler.removeCallbacks(reloadTask);
		}
	}

	public void processError(String message, Throwable exception) {
		setLoading(false);
		if (null != adListener)
			adListener.onFailedToReceiveAd(this);

		AdView.this.setVisibility(View.GONE);

		scheduleReload();
		responded = true;
	}

	/**
	 * Carries the view and the HTML because the static handler class holds no reference to an
	 * AdView.
	 */
	private static class MessageHolder<Data> {

		final AdView adView;
		final Data[] args;

		MessageHolder(AdView adView, Data... args) {
			this.adView = adView;
			this.args = args;
		}

		public AdView getAdView() {
			return adView;
		}

		public Data[] getArgs() {
			return args;
		}

	}

	private static class MessageHandler extends Handler {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				MessageHolder<String> holder = (MessageHolder<String>) msg.obj;
				if (null != holder.getAdView().webView) {
					holder.getAdView().webView
							.setAdListener(holder.getAdView().adListener);
					holder.getAdView().webView.loadDataWithBaseURL(null,
							holder.getArgs()[0], "text/html",
							"UTF-8", null);
				}
			}
		}
	}

	@Override
	public void onClick(String urlstr) {
		if (null != adListener) {
			adListener.onClick(this);
		}
		// E.g. url "x?a=1" with muid "abc" and mmid "def" becomes
		// "x?a=1&view=2&muid=abc&mmid=def".
		StringBuilder str = new StringBuilder();
		str.append(urlstr);
		str.append("&view=2").append("&muid=").append(muid).append("&mmid=")
				.append(mmid);
		new ClickUrlTask().execute(new String[] { str.toString() });
		LogUtils.d("AdView", "[charge] " + str.toString());
	}

	private void applyControl(JSONObject ctl) {
		try {
			// "ris" is in seconds, e.g. 60 gives 60000 ms. If it is missing, getInt throws before
			// refresh and reportbug are read, so neither is applied.
			reloadIntervalMillis = ctl.getInt("ris") * 1000;
			if (null != ctl.opt("refresh"))
				refreshable = ctl.getBoolean("refresh");
			if (null != ctl.opt("reportbug")) {
				ExceptionReporter.getInstance().setEnabled(
						ctl.getBoolean("reportbug"));
			}
		} catch (JSONException e) {
			ExceptionReporter.getInstance().report(e);
			LogUtils.e("AdView", ctl.toString(), e);
		}
	}

	/**
	 * Marks this view as destroyed and releases the reload handler, the
	 * reload task and the web view.
	 */
	public void destroy() {
		destroyed = true;
		// Removes the pending reload before the handler is released; later calls to loadHtml and
		// scheduleReload see the null handler and do nothing.
		handler.removeCallbacks(reloadTask);
		if (webView != null) {
			removeView(webView);
			webView.destroy();
			webView = null;
		}
		handler = null;
		reloadTask = null;
	}
}
