// Stand-in for the GDT ad SDK (not available here): the listener of its banner AdView.
package com.qq.e.ads;

public interface AdListener {

	void onAdReceiv();

	void onAdExposure();

	void onAdClicked();

	void onBannerClosed();

	void onNoAd();

	void onNoAd(int errorCode);
}
