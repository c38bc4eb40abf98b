package com.fennelin.ecom.mads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.fennelin.ecom.mads.util.ExceptionReporter;
import com.fennelin.ecom.mads.util.SDKUtils;
import com.fennelin.ecom.mads.util.SpriteUtil;

import java.util.ArrayList;

/**
 * Shows a full-screen interstitial ad until it is closed, or until FullScreenConfig.timer runs out.
 */
public class AdActivity extends Activity {

	/**
	 * Carries the ad from launchAdActivity to onCreate, since an Intent cannot hold it. onCreate
	 * clears it, so one launch shows the ad once.
	 */
	private static InterstitialAd pendingAd;

	private InterstitialAd ad;
	private final Handler handler = new Handler();
	private final Runnable closer = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

	public static void launchAdActivity(Context context, InterstitialAd ad) {
		pendingAd = ad;
		Intent intent = new Intent(context, AdActivity.class);
		// Starting an activity from a context that is not an activity needs a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ad = pendingAd;
		pendingAd = null;
		ArrayList<String> contents = null == ad ? null : ad.getAdContent();
		// With no ad or no content, the activity closes at once. If an ad was set, onDestroy still
		// sends onAdDismiss.
		if (null == contents || contents.isEmpty()) {
			finish();
			return;
		}

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);

		AdWebView webView = new AdWebView(this);
		webView.setAdClickListener(ad);
		webView.setAdListener(ad.getAdListener());
		root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		webView.loadDataWithBaseURL(null, contents.get(0), "text/html", "UTF-8", null);

		ImageButton close = new ImageButton(this);
		try {
			// If the close image fails to load, this is reported, but the button is still added
			// and still closes the activity.
			close.setBackgroundDrawable(SpriteUtil.loadDrawable("assets/fennelin_ecom_mads_close_btn.9.png"));
		} catch (Exception e) {
			ExceptionReporter.getInstance().report(e);
		}
		// A 30 dp square, e.g. 60 px at density 2.0.
		int side = (int) (30 * SDKUtils.getDensity());
		FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(side, side, Gravity.TOP | Gravity.RIGHT);
		root.addView(close, closeParams);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(root);

		int seconds = FullScreenConfig.timer.getDuration();
		// A duration of zero or less keeps the ad open until it is closed. The 1000L multiplier
		// does the arithmetic in long.
		if (seconds > 0) {
			handler.postDelayed(closer, seconds * 1000L);
		}
	}

	@Override
	protected void onDestroy() {
		// Removing the pending closer keeps it from calling finish after destruction.
		handler.removeCallbacks(closer);
		if (null != ad && null != ad.getAdListener()) {
			ad.getAdListener().onAdDismiss(ad);
		}
		super.onDestroy();
	}
}
