package com.fennelin.ecom.mads;

/**
 * Set through InterstitialAdSwitch; onFailedToReceiveAd also fires when no ration or adapter is
 * found.
 */
public interface InterstitialAdSwitchListener {

	void onReceiveAd();

	void onFailedToReceiveAd();

	void onShowAd();

	void onClick();

	void onAdDismiss();
}
