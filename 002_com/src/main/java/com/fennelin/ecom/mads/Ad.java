package com.fennelin.ecom.mads;

/**
 * An ad that loads from the ad server and tells its listener what happened.
 */
public interface Ad {

	boolean isReady();

	/**
	 * The outcome is reported to the listener given to setAdListener.
	 */
	void loadAd();

	void setAdListener(AdListener listener);

	AdListener getAdListener();

	void stopLoading();
}
