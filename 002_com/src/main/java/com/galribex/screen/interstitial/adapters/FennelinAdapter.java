/*
 * Registers an interstitial adapter under network type 33 when the Fennelin InterstitialAdSwitch
 * class loads. initAdapter must run before handle() and show(), because it stores the manager's
 * activity and creates the 300x250 ad that both use. handle() installs a listener and starts
 * loading. A received ad is shown at once if isShow is already set; otherwise isReceived holds it
 * until showInstl. Failures ask the manager to rotate to another network, and clicks and shows are
 * reported through a report manager created on first use.
 */
package com.galribex.screen.interstitial.adapters;

import android.app.Activity;
import android.content.Context;

import com.fennelin.ecom.mads.InterstitialAd;
import com.fennelin.ecom.mads.InterstitialAdSwitch;
import com.fennelin.ecom.mads.InterstitialAdSwitchListener;
import com.fennelin.ecom.mads.util.LogUtils;
import com.galribex.AdViewTargeting;
import com.galribex.a.b.d;
import com.galribex.a_2;
import com.galribex.adapters.AdViewAdapter;
import com.galribex.screen.a;
import com.galribex.screen.interstitial.AdInstlManager;
import com.galribex.screen.interstitial.AdInstlReportManager;

public class FennelinAdapter extends AdViewAdapter {

	private a adReportManager;
	private InterstitialAdSwitch ad;
	private Activity context;

	private static int networkType() {
		return 33;
	}

	public static void load(a_2 extra) {
		try {
			if (Class.forName("com.fennelin.ecom.mads.InterstitialAdSwitch") != null) {
				extra.b(networkType(), FennelinAdapter.class);
			}
		} catch (ClassNotFoundException e) {
			// Fennelin SDK not on the classpath; adapter is not registered
		}
	}

	public void initAdapter(AdInstlManager adInstlManager, d ration) {
		context = adInstlManager.activityReference;
		LogUtils.setTestLogLevel();
		ad = new InterstitialAdSwitch(context, InterstitialAd.AdSize.SIZE_300x250, ration.key);
	}

	public void handle() {
		ad.setInterstitialAdSwitchListener(new InterstitialAdSwitchListener() {

			@Override
			public void onShowAd() {}

			@Override
			public void onReceiveAd() {
				// isReceived is set before the manager is told. Both flags are then cleared before
				// show(), so a later showInstl does not show the same ad a second time.
				isReceived = true;
				com.galribex.a.d.P("onAdReceive()");
				((AdInstlManager)adInstlMgr.get()).AdReceiveAd(ration.type, null);
				if (isShow) {
					isReceived = false;
					isShow = false;
					show();
				}
			}

			@Override
			public void onFailedToReceiveAd() {
				if (AdViewTargeting.getRunMode() == AdViewTargeting.RunMode.TEST && adInstlMgr == null) {
					return;
				}
				AdInstlManager adInstlManager = (AdInstlManager) adInstlMgr.get();
				adInstlManager.rotateThreadedPri();
			}

			@Override
			public void onClick() {
				com.galribex.a.d.P("onAdClicked");
				if (adInstlMgr == null) {
					return;
				}
				if (adReportManager == null) {
					adReportManager = new AdInstlReportManager((AdInstlManager) adInstlMgr.get());
				}
				adReportManager.reportClick(ration);
				// A click is reported through the lazily created report manager, and then the
				// interstitial is dismissed.
				ad.dismiss();
			}

			@Override
			public void onAdDismiss() {}

		});

		ad.loadAd();
	}

	public void clear() {

	}

	private boolean isReceived = false;

	@Override
	public void showInstl(Context activity) {
		if (isReceived) {
			isReceived = false;
			show();
		}
		// The superclass call runs whether or not an ad was ready.
		super.showInstl(activity);
	}

	public void show() {
		ad.showAd(context);
		if (adReportManager == null) {
			adReportManager = new AdInstlReportManager((AdInstlManager) adInstlMgr.get());
		}
		com.galribex.a.d.P("show()->adReportManager.reportImpression");
		adReportManager.reportImpression(ration);
	}
}
