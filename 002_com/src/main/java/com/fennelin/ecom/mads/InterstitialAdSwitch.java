package com.fennelin.ecom.mads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fennelin.ecom.mads.adapters.InterstitialAdAdapter;
import com.fennelin.ecom.mads.util.CrashHandler;
import com.fennelin.ecom.mads.util.ExceptionReporter;
import com.fennelin.ecom.mads.util.LogUtils;
import com.fennelin.ecom.mads.util.SDKUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The interstitial counterpart of AdSwitchLayout: fetches the config through SdkInfo, picks a
 * ration, loads it through its InterstitialAdAdapter and, when that network fails, tries the next
 * ration not tried yet.
 */
public class InterstitialAdSwitch {

	private final Context context;
	private final String publisherId;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<RandomInterstitialAdBean> tried = new ArrayList<RandomInterstitialAdBean>();
	private SdkInfo sdkInfo;
	private InterstitialAdAdapter adapter;
	private InterstitialAdSwitchListener listener;

	public InterstitialAdSwitch(Context context, InterstitialAd.AdSize adSize, String publisherId) {
		CrashHandler.init();
		this.context = context;
		this.publisherId = publisherId;
		AdGlobals.appContext = context.getApplicationContext();
		if (null == SDKUtils.getContext()) {
			SDKUtils.setContext(context);
		}
		ExceptionReporter.setPublisherId(publisherId);
	}

	public void setInterstitialAdSwitchListener(InterstitialAdSwitchListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new AsyncTaskEx<Void, Void, RandomInterstitialAdBean>() {
			@Override
			protected RandomInterstitialAdBean doInBackground(Void... params) {
				sdkInfo = SdkInfo.getInstance(context, publisherId);
				sdkInfo.fetchConfig3();
				sdkInfo.sortRationsByEcpm();
				return sdkInfo.isReady() ? sdkInfo.selectRation() : null;
			}

			@Override
			protected void onPostExecute(RandomInterstitialAdBean ration) {
				tried.clear();
				load(ration);
			}
		}.execute();
	}

	private void load(RandomInterstitialAdBean ration) {
		if (null == ration) {
			LogUtils.w("InterstitialAdSwitch", "No ration left for " + publisherId);
			if (null != listener) {
				listener.onFailedToReceiveAd();
			}
			return;
		}
		tried.add(ration);
		try {
			adapter = InterstitialAdAdapter.getAdapter(context, publisherId, ration);
		} catch (Throwable e) {
			ExceptionReporter.getInstance().report(e);
			adapter = null;
		}
		if (null == adapter) {
			load(sdkInfo.nextRation(tried));
			return;
		}
		adapter.setRandomInterstitialAdListener(new Forwarder(adapter));
		adapter.loadAd();
	}

	public void showAd(Context context) {
		if (null != adapter) {
			adapter.showAd(context);
		}
	}

	public boolean isShowing() {
		return null != adapter && adapter.isShowing();
	}

	public boolean dismiss() {
		return null != adapter && adapter.dismiss();
	}

	/**
	 * Passes the current adapter's callbacks on; a failure moves to the next ration instead.
	 */
	private class Forwarder implements InterstitialAdSwitchListener {

		private final InterstitialAdAdapter source;

		Forwarder(InterstitialAdAdapter source) {
			this.source = source;
		}

		@Override
		public void onReceiveAd() {
			if (source == adapter && null != listener) {
				listener.onReceiveAd();
			}
		}

		@Override
		public void onFailedToReceiveAd() {
			if (source != adapter) {
				return;
			}
			source.destroy();
			handler.post(new Runnable() {
				@Override
				public void run() {
					load(sdkInfo.nextRation(tried));
				}
			});
		}

		@Override
		public void onShowAd() {
			if (null != listener) {
				listener.onShowAd();
			}
		}

		@Override
		public void onClick() {
			if (null != listener) {
				listener.onClick();
			}
		}

		@Override
		public void onAdDismiss() {
			if (null != listener) {
				listener.onAdDismiss();
			}
		}
	}
}
