package com.fennelin.ecom.mads;

/**
 * Callbacks of one Ad; only onShowAd carries no ad.
 */
public interface AdListener {

	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad);

	/**
	 * The ad's page has been drawn.
	 */
	void onShowAd();

	void onClick(Ad ad);

	void onAdDismiss(Ad ad);
}
