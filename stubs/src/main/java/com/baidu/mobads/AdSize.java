// Stand-in for the Baidu ad SDK (not available here): interstitial sizes.
package com.baidu.mobads;

public enum AdSize {
	InterstitialGame, InterstitialOther, VideoSwitch
}
