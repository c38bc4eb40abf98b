package com.fennelin.ecom.mads;

import android.content.Context;

import com.fennelin.ecom.mads.adapters.InterstitialAdAdapter;
import com.fennelin.ecom.mads.util.CrashHandler;
import com.fennelin.ecom.mads.util.ExceptionReporter;
import com.fennelin.ecom.mads.util.LogUtils;
import com.fennelin.ecom.mads.util.SDKUtils;

/**
 * The interstitial counterpart of AdSwitchLayout: fetches the config through SdkInfo, picks a
 * ration and loads it through its InterstitialAdAdapter, which reports to the switch's listener.
 */
public class InterstitialAdSwitch {

	private final Context context;
	private final String publisherId;
	private InterstitialAdAdapter adapter;
	private InterstitialAdSwitchListener listener;

	public InterstitialAdSwitch(Context context, InterstitialAd.AdSize adSize, String publisherId) {
		// Installed before anything else so that failures during setup are reported; init installs
		// it only once.
		CrashHandler.init();
		this.context = context;
		this.publisherId = publisherId;
		// The application context is kept globally so it outlives the context passed in.
		AdGlobals.appContext = context.getApplicationContext();
		// The first context set wins; later switches do not replace it.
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
				SdkInfo sdkInfo = SdkInfo.getInstance(context, publisherId);
				sdkInfo.fetchConfig();
				sdkInfo.sortRationsByEcpm();
				return sdkInfo.isReady() ? sdkInfo.selectRation() : null;
			}

			@Override
			protected void onPostExecute(RandomInterstitialAdBean ration) {
				// Clears the previous adapter first, so after a failed reload showAd and dismiss
				// do nothing.
				adapter = null;
				if (null != ration) {
					try {
						adapter = InterstitialAdAdapter.getAdapter(context, publisherId, ration);
					} catch (Throwable e) {
						ExceptionReporter.getInstance().report(e);
					}
				}
				if (null == adapter) {
					LogUtils.w("InterstitialAdSwitch", "No ad to load for " + publisherId);
					if (null != listener) {
						listener.onFailedToReceiveAd();
					}
					return;
				}
				adapter.setRandomInterstitialAdListener(listener);
				adapter.loadAd();
			}
		}.execute();
	}

	public void showAd(Context context) {
		if (null != adapter) {
			adapter.showAd(context);
		}
	}

	public boolean dismiss() {
		return null != adapter && adapter.dismiss();
	}
}
