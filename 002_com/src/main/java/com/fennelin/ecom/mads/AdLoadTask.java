package com.fennelin.ecom.mads;

import java.lang.ref.WeakReference;

/**
 * Reloads an AdView when its reload interval is up.
 */
public class AdLoadTask implements Runnable {

	/**
	 * Weak, so a pending reload does not keep a discarded AdView alive.
	 */
	private final WeakReference<AdView> adViewRef;

	public AdLoadTask(AdView adView) {
		adViewRef = new WeakReference<AdView>(adView);
	}

	@Override
	public void run() {
		AdView adView = adViewRef.get();
		if (null != adView) {
			adView.loadAd();
		}
	}
}
