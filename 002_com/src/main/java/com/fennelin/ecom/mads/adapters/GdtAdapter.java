/*
 * Shows a GDT banner as one step of an AdSwitchLayout rotation, with the adapter itself acting as
 * the AdView's listener. handle builds an AdViewWrapper holding a banner AdView and starts a
 * fetch. When an ad arrives, the wrapper is pushed into the layout and resetRollover is called.
 * When no ad comes back, the failure is counted and the layout rolls over past this ration. The
 * receive, exposure and no-ad callbacks check the destroyed flag, so events arriving after destroy
 * are ignored. Every path returns early when the layout reference yields null.
 */
package com.fennelin.ecom.mads.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.fennelin.ecom.mads.AdGlobals;
import com.fennelin.ecom.mads.AdRation;
import com.fennelin.ecom.mads.AdSwitchLayout;
import com.fennelin.ecom.mads.AdViewWrapper;
import com.fennelin.ecom.mads.util.LogUtils;
import com.fennelin.ecom.mads.util.StatisticsManager;
import com.qq.e.ads.AdListener;
import com.qq.e.ads.AdRequest;
import com.qq.e.ads.AdSize;
import com.qq.e.ads.AdView;

/**
 * Gdt广告（腾讯）
 * 
 */
public class GdtAdapter extends AdSwitchAdapter implements AdListener {

	private AdView adView;
	private AdViewWrapper adViewWrapper;

	public GdtAdapter(AdSwitchLayout adSwitchLayout, AdRation ration) {
		super(adSwitchLayout, ration);
		LogUtils.d("GdtAdapter", "Create GdtAdapter");
	}

	@Override
	public void handle(boolean normalInvoke) {
		AdSwitchLayout adLayout = layoutRef.get();
		if (null == adLayout)
			return;

		Activity activity = adLayout.activityReference.get();
		if (null == activity)
			return;

		// The wrapper is not added to the layout here; onAdReceiv pushes it only after the SDK
		// reports an ad.
		adViewWrapper = new AdViewWrapper(activity, this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				AdGlobals.getScreenSize()[0], AdGlobals.getScreenSize()[1]);
		adViewWrapper.setTag("gdt");
		adView = new AdView(activity, AdSize.BANNER, ration.getKey(),
				ration.getChargeId());
		AdRequest adRequest = new AdRequest();
		// Asks the SDK to refresh the banner with a value of 30.
		adRequest.setRefresh(30);
		adView.setAdListener(this);
		adView.fetchAd(adRequest);
		adViewWrapper.addView(adView, layoutParams);
		// Only a normal invocation on a layout that has a window schedules the next rotation;
		// other calls just fetch.
		if (normalInvoke && adLayout.isHasWindow()) {
			adLayout.rotateThreadedDelayed();
		}
	}

	@Override
	public void onBannerClosed() {
		
	}

	@Override
	public void onAdClicked() {
		// 增加点击的广告数
		if (null != ration) {
			// Counters in this adapter use the constant 2 with the ration's id and publisher, and
			// each change is saved immediately.
			StatisticsManager.incrementClickTimes(ration.getId(), 2, ration.getPublisherId());
			StatisticsManager.save();
		}
		
		AdSwitchLayout adLayout = layoutRef.get();
		if (null == adLayout)
			return;

		if ( null != adLayout.getAdSwitchListener()) {
			adLayout.getAdSwitchListener().onClick();
		}
	}

	@Override
	public void onAdReceiv() {
		if (destroyed)
			return;

		AdSwitchLayout adLayout = layoutRef.get();
		if (adLayout == null) {
			return;
		}

		adLayout.pushSubView(adViewWrapper);

		if (null != adLayout.getAdSwitchListener()) {
			adLayout.getAdSwitchListener().onReceiveAd();
		}

		// 返回成功，重置time计数
		adLayout.resetRollover();
	}

	@Override
	public void onAdExposure() {
		if (destroyed)
			return;

		if (null != ration) {
			StatisticsManager.incrementShowTimes(ration.getId(), 2, ration.getPublisherId());
			StatisticsManager.save();
		}
		
		AdSwitchLayout adLayout = layoutRef.get();
		if (null == adLayout)
			return;
		
		adLayout.removeViews(adViewWrapper, 0L);
		
		if (null != adLayout.getAdSwitchListener()) {
			adLayout.getAdSwitchListener().onShowAd();
		}
	}

	@Override
	public void onNoAd(int arg0) {
		
	}

	@Override
	public void onNoAd() {
		if (destroyed)
			return;

		if (adView != null) {
			// Detaching the listener stops this view from sending more callbacks once the layout
			// has moved on to another ration.
			adView.setAdListener(null);
		}
		// 增加失败的广告数
		if (null != ration) {
			StatisticsManager.incrementFailTimes(ration.getId(), 2, ration.getPublisherId());
			StatisticsManager.save();
		}

		AdSwitchLayout adLayout = layoutRef.get();
		if (null == adLayout)
			return;
		// 切换到下一个广告
		LogUtils.d("GdtAdapter", "fetch ad error, and invoke rollvoer().");
		adLayout.rollover(ration);
	}

	@Override
	public void destroy() {
		// Set first, so any callback that races with teardown already sees the adapter as
		// destroyed.
		destroyed = true;
		super.destroy();
		if (null != adView) {
			adView.setAdListener(null);
			adView.setVisibility(View.GONE);
			adView.destroy();
			adView = null;
		}
	}



}
