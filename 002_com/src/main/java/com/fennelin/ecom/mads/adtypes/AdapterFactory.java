/*
 * Chooses an AdKind from auctionMode: 1 gives banner, or fullscreen when appType is 2; 2 gives
 * splash; 3 gives native; anything else gives default.
 */
package com.fennelin.ecom.mads.adtypes;

public abstract class AdapterFactory {
	public static final AdKind create(int auctionMode, int appType) {
		AdKind result = new DefaultAdKind();

		if (1 == auctionMode) {
			result = new BannerAdKind();

			if (2 == appType) {
				result = new FullscreenAdKind();
			}

		} else if (2 == auctionMode) {
			result = new SplashAdKind();

		} else if (3 == auctionMode) {
			result = new NativeAdKind();
		}

		return result;
	}

}
