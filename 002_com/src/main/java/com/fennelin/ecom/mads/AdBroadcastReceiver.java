package com.fennelin.ecom.mads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fennelin.ecom.mads.download.DownloadQueue;
import com.fennelin.ecom.mads.download.DownloadReport;
import com.fennelin.ecom.mads.util.LogUtils;

/**
 * Reports the install of a package the SDK downloaded (step 4).
 */
public class AdBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Package broadcasts name the package in their data URI; without data there is nothing to
		// match.
		if (null == intent.getData()) {
			return;
		}
		String action = intent.getAction();
		if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			String pkg = intent.getData().getSchemeSpecificPart();
			DownloadQueue queue = DownloadQueue.getInstance(context);
			String url = queue.findPendingUrl(pkg);
			if (null != url) {
				LogUtils.d("AdBroadcastReceiver", "installed " + pkg);
				// Sends the part of the queued URL after its first '&'; with no '&' the whole URL
				// is sent. Removing the entry afterwards reports each install once.
				DownloadReport.report(4, url.substring(url.indexOf("&") + 1), pkg, null);
				queue.removePendingUrl(pkg);
			}
		}
	}
}
