/*
 * Registers a banner adapter under network type 66 when the Fennelin AdSwitchLayout class can be
 * loaded, and in handle() builds that banner for the stream's activity and attaches it to the
 * stream. The adapter is the banner's listener: a received ad marks success, reports an
 * impression, resets rollover and schedules the next rotation, while a failure goes to onFailed.
 * Clicks and shows are forwarded to the stream. Each callback first resolves the stream from its
 * reference and returns if it is gone.
 */
package com.galribex.adapters;

import android.app.Activity;
import android.view.View;

import com.fennelin.ecom.mads.AdSwitchLayout;
import com.fennelin.ecom.mads.AdSwitchListener;
import com.fennelin.ecom.mads.util.LogUtils;
import com.galribex.AdViewStream;
import com.galribex.a.b.d;
import com.galribex.a_2;

public class FennelinAdapter extends AdViewAdapter implements AdSwitchListener {

	AdSwitchLayout adSwitchLayout;

	private static int networkType() {
		return 66;
	}

	public static void load(a_2 extra) {
		try {
			// Class.forName throws ClassNotFoundException when the SDK class is absent, so
			// registration happens only when the class resolves.
			if (Class.forName("com.fennelin.ecom.mads.AdSwitchLayout") != null) {
				extra.a(networkType(), FennelinAdapter.class);
			}
		} catch (ClassNotFoundException e) {
			// Fennelin SDK not on the classpath; adapter is not registered
		}
	}

	public void initAdapter(AdViewStream adViewStream, d ration) {
	}

	public void handle() {
		LogUtils.setTestLogLevel();
		com.galribex.a.d.P("Into Fennelin");

		AdViewStream adViewStream = (AdViewStream) adViewLayoutReference.get();
		if (adViewStream == null) {
			return;
		}
		Activity activity = (Activity) adViewStream.activityReference.get();
		if (activity == null) {
			return;
		}

		// The banner's id comes from ration.key. The stream and activity checks above stop the
		// view from being built once either has been released.
		adSwitchLayout = new AdSwitchLayout(activity, AdSwitchLayout.AdType.BANNER, ration.key);
		adSwitchLayout.setVisibility(View.VISIBLE);
		adSwitchLayout.setAdSwitchListener(this);

		adViewStream.AddSubView(adSwitchLayout);
	}

	@Override
	public void clean() {
		super.clean();

		if (adSwitchLayout != null) {
			adSwitchLayout = null;
		}
	}

	@Override
	public void onClick() {
		com.galribex.a.d.P("onClick()");
		AdViewStream adViewStream = (AdViewStream) adViewLayoutReference.get();
		if (adViewStream == null) {
			return;
		}
		adViewStream.reportClick();
	}

	@Override
	public void onFailedToReceiveAd() {
		com.galribex.a.d.P("onFailedToReceiveAd");
		AdViewStream adViewStream = (AdViewStream) adViewLayoutReference.get();
		if (adViewStream == null) {
			return;
		}
		super.onFailed(adViewStream, ration);
	}

	@Override
	public void onReceiveAd() {
		com.galribex.a.d.P("onReceiveAd");
		AdViewStream adViewStream = (AdViewStream) adViewLayoutReference.get();
		if (adViewStream == null) {
			return;
		}
		super.onSuccessed(adViewStream, ration);
		adViewStream.reportImpression();
		// After a successful receive, rollover is reset before the delayed rotation is scheduled.
		adViewStream.adViewManager.resetRollover();
		adViewStream.rotateThreadedDelayed();
	}

	@Override
	public void onShowAd() {
		try {
			com.galribex.a.d.P("onAdShow");
			AdViewStream adViewStream = (AdViewStream) adViewLayoutReference.get();
			if (adViewStream == null) {
				return;
			}
			adViewStream.notifyDisplay();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
