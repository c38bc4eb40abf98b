package com.fennelin.ecom.mads.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public class DeviceUtils {

	/**
	 * Returns a Configuration.ORIENTATION_ constant, such as ORIENTATION_PORTRAIT.
	 */
	public static int getScreenOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	/**
	 * The longer side of the screen, which is the width when held in landscape.
	 */
	public static float getLandscapeWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// E.g. a 720 x 1280 screen gives 1280 whichever way the device is turned.
		return Math.max(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * The shorter side of the screen, which is the width when held in portrait.
	 */
	public static float getPortraitWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// E.g. a 720 x 1280 screen gives 720.
		return Math.min(dm.widthPixels, dm.heightPixels);
	}

	public static boolean isJellyBeanOrHigher() {
		// Jelly Bean is API level 16.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Hardware-accelerated web views draw transparent ads black on Honeycomb and Ice Cream
	 * Sandwich, so those use a software layer.
	 */
	public static boolean shouldUseSoftwareLayer() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
	}
}
