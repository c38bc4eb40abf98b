package com.fennelin.ecom.mads;

/**
 * Callbacks carry no ad object; both banner rotation and text ads report through this interface.
 */
public interface AdSwitchListener {
	/**
	 * Called when an ad is successfully received.
	 */
	void onReceiveAd();

	/**
	 * Called when an ad fails to load.
	 */
	void onFailedToReceiveAd();

	/**
	 * on ad click
	 */
	void onClick();

	/**
	 * on ad show
	 */
	void onShowAd();
}
