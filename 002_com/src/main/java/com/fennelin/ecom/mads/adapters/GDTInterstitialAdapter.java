/*
 * Wraps a GDT InterstitialAd behind the InterstitialAdAdapter contract. loadAd builds the SDK
 * object and installs a listener whose callbacks update the shared statistics counters and forward
 * each event to adSwitchListener. showAd only displays the ad after onAdReceive has set adLoaded,
 * so callers must run loadAd first and wait for the receive callback. dismiss closes the popup
 * window whenever an SDK object exists.
 */
package com.fennelin.ecom.mads.adapters;

import android.app.Activity;
import android.content.Context;

import com.fennelin.ecom.mads.RandomInterstitialAdBean;
import com.fennelin.ecom.mads.util.LogUtils;
import com.fennelin.ecom.mads.util.StatisticsManager;
import com.qq.e.ads.InterstitialAd;
import com.qq.e.ads.InterstitialAdListener;

/**
 * GDT插播广告Adapter
 * 
 */
public class GDTInterstitialAdapter extends InterstitialAdAdapter {

	private InterstitialAd interstitialAd;
	private Context mContext;
	private RandomInterstitialAdBean ad;
	private boolean adLoaded = false;

	public GDTInterstitialAdapter(Context context, RandomInterstitialAdBean ad) {
		this.mContext = context;
		this.ad = ad;
		LogUtils.d("GDTInterstitialAdapter", "Construct GDTInterstitialAdapter");
	}

	@Override
	public void loadAd() {
		// mContext is cast to Activity here, so the adapter must be built with an Activity
		// context; any other Context fails at this cast.
		interstitialAd = new InterstitialAd((Activity) mContext,
				ad.getKey(), ad.getImageUrl());

		interstitialAd.setAdListener(new InterstitialAdListener() {

			@Override
			public void onFail(int errorCode) {
			}

			@Override
			public void onFail() {
				// The fail, show and click counters all pass the constant 6 with the ad's id and
				// publisher, and each increment is saved at once.
				if (null != ad) {
					StatisticsManager.incrementFailTimes(ad.getId(), 6, ad.getPublisherId());
					StatisticsManager.save();
				}
				LogUtils.d("GDTInterstitialAdapter", "GDTInterstitialAd loadAd failed");
				if (null != adSwitchListener ) {
					adSwitchListener.onFailedToReceiveAd();
				}
			}

			@Override
			public void onBack() {
				LogUtils.d("GDTInterstitialAdapter", "GDTInterstitialAd onBack");
				if (null != adSwitchListener ) {
					adSwitchListener.onAdDismiss();
				}
			}

			@Override
			public void onAdReceive() {
				LogUtils.d("GDTInterstitialAdapter", "GDTInterstitialAd onAdReceive");
				adLoaded = true;
				if (null != adSwitchListener ) {
					adSwitchListener.onReceiveAd();
				}
			}

			@Override
			public void onExposure() {
				if (null != ad) {
					StatisticsManager.incrementShowTimes(ad.getId(), 6, ad.getPublisherId());
					StatisticsManager.save();
				}
				if (null != adSwitchListener ) {
					adSwitchListener.onShowAd();
				}
			}

			@Override
			public void onClicked() {
				if (null != ad) {
					StatisticsManager.incrementClickTimes(ad.getId(), 6, ad.getPublisherId());
					StatisticsManager.save();
				}
				if (null != adSwitchListener ) {
					adSwitchListener.onClick();
				}
			}
		});
		interstitialAd.loadAd();
	}

	@Override
	public void showAd(Context context) {		
		if (null == interstitialAd) {
			LogUtils.d("GDTInterstitialAdapter", "Ad is not ready,can not show!!!");
			return;
		}
		// Before onAdReceive fires, this call does nothing and logs nothing.
		if (adLoaded) {
			interstitialAd.showAsPopupWindown();
		}
	}

	@Override
	public void destroy() {
		
	}
	
	@Override
	public boolean dismiss() {
		// Returns true once loadAd has created the SDK object, whether or not the popup is on
		// screen.
		if (interstitialAd != null) {
			interstitialAd.closePopupWindow();
			return true;
		}
		return super.dismiss();
	}

}
