package com.fennelin.ecom.mads.adtypes;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.fennelin.ecom.mads.download.Apk;
import com.fennelin.ecom.mads.download.DownloadQueue;

/**
 * e=2: downloads the target APK through DownloadService.
 */
public class SplashAdKind implements AdKind {

	@Override
	public boolean handleUrl(Context context, Uri uri, WebView view) {
		// The application context keeps the queue from holding on to the ad's activity.
		DownloadQueue.getInstance(context.getApplicationContext()).startDownload(Apk.fromUri(uri));
		return true;
	}
}
