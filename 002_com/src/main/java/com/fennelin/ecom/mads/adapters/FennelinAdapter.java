/*
 * Shows the library's own banner AdView for a ration and feeds its AdListener events back to the
 * layout. handle builds the view and starts loading, but the wrapper is pushed into the layout
 * only in onShowAd, once the ad shows. Receiving an ad resets rollover, while a failure records a
 * count and rolls over to the next ration. destroy stops and releases the view.
 */
package com.fennelin.ecom.mads.adapters;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.fennelin.ecom.mads.Ad;
import com.fennelin.ecom.mads.AdGlobals;
import com.fennelin.ecom.mads.AdListener;
import com.fennelin.ecom.mads.AdRation;
import com.fennelin.ecom.mads.AdSwitchLayout;
import com.fennelin.ecom.mads.AdView;
import com.fennelin.ecom.mads.AdViewWrapper;
import com.fennelin.ecom.mads.util.LogUtils;
import com.fennelin.ecom.mads.util.StatisticsManager;

public class FennelinAdapter extends AdSwitchAdapter implements AdListener {
	private AdViewWrapper adWrapper;
	private AdView fennelinView;

	public FennelinAdapter(AdSwitchLayout layout, AdRation ration) {
		super(layout, ration);
		LogUtils.d("FennelinAdapter", "Create FennelinAdapter");
	}

	@Override
	public void handle(boolean rolloverReset) {
		AdSwitchLayout layout = layoutRef.get();

		if (null == layout) {
			return;
		}

		Activity activity = layout.activityReference.get();
		if (null == activity) {
			return;
		}

		adWrapper = new AdViewWrapper(activity, this);

		// Width is AdGlobals.getScreenSize()[0] and height is index 1.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(AdGlobals.getScreenSize()[0],
				AdGlobals.getScreenSize()[1]);

		adWrapper.setTag("fennelin");
		// Uses the layout's publisher id, with the ration's ad id set as the idea id.
		fennelinView = new AdView(activity, AdView.AdType.BANNER, layout.getPublisherId());
		fennelinView.setIdeaId(ration.getAdId());
		fennelinView.setAdListener(this);
		// Called after the listener is set, so load results reach this adapter.
		fennelinView.loadAd();


		adWrapper.addView(fennelinView, layoutParams);

		if (rolloverReset) {
			if (layout.isHasWindow()) {
				layout.rotateThreadedDelayed();
			}
		}
	}

	@Override
	public void onReceiveAd(Ad ad) {
		if (destroyed) {
			return;
		}

		AdSwitchLayout layout = layoutRef.get();
		if (layout == null)
			return;

		if (null != layout.getAdSwitchListener()) {
			layout.getAdSwitchListener().onReceiveAd();
		}

		if (!(ad instanceof AdView)) {
			LogUtils.i("invalid AdView", "");
			return;
		}

		layout.resetRollover();
	}

	@Override
	public void onFailedToReceiveAd(Ad ad) {
		if (destroyed) {
			return;
		}

		ad.setAdListener(null);

		if (null != ration) {
			StatisticsManager.incrementFailTimes(
					ration.getId(), 2, ration.getPublisherId());
			StatisticsManager.save();
		}

		AdSwitchLayout layout = layoutRef.get();
		if (null == layout) {
			return;
		}

		LogUtils.d("FennelinAdapter", "fetch ad error, and invoke rollvoer().");
		layout.rollover(ration);
	}

	@Override
	public void onShowAd() {
		AdSwitchLayout layout = layoutRef.get();

		if (null == layout) {
			return;
		}

		// The wrapper reaches the layout only here, after the ad reports it is shown.
		layout.pushSubView(adWrapper);
		layout.removeViews(adWrapper, 0L);
		
		if (null != ration) {
			StatisticsManager.incrementShowTimes(
					ration.getId(), 2, ration.getPublisherId());
			StatisticsManager.save();
		}

		if (null != layout.getAdSwitchListener()) {
			layout.getAdSwitchListener().onShowAd();
		}

	}

	@Override
	public void onClick(Ad ad) {
		if (null != ration) {
			StatisticsManager.incrementClickTimes(
					ration.getId(), 2, ration.getPublisherId());
			StatisticsManager.save();
		}

		AdSwitchLayout layout = layoutRef.get();

		if (null == layout) {
			return;
		}

		if (null != layout.getAdSwitchListener()) {
			layout.getAdSwitchListener().onClick();
		}

	}


	@Override
	public void onAdDismiss(Ad ad) {

	}

	@Override
	public void destroy() {
		destroyed = true;

		if (null != fennelinView) {
			fennelinView.setAdListener(null);
			fennelinView.webView.stopLoading();
			fennelinView.destroy();
			fennelinView = null;
		}

		LogUtils.d("FennelinAdapter", "FennelinAdapter destoryed");
	}
	
}
