package com.fennelin.ecom.mads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.fennelin.ecom.mads.util.SDKUtils;

/**
 * The app's distribution channel, from the CHANNEL_ID meta-data of its manifest.
 */
public class SDKInitial {

	public static final String CHANNEL_ID = "CHANNEL_ID";

	/**
	 * Returns "" when no context is set, the meta-data is missing, or the key is absent. Non-text
	 * values are stringified, e.g. 1001 becomes "1001".
	 */
	public static String getChannelID() {
		Context context = SDKUtils.getContext();
		if (null == context) {
			return "";
		}
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (null != info.metaData && null != info.metaData.get(CHANNEL_ID)) {
				return String.valueOf(info.metaData.get(CHANNEL_ID));
			}
		} catch (PackageManager.NameNotFoundException e) {
			// no channel
		}
		return "";
	}
}
