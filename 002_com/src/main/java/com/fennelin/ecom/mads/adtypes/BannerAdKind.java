package com.fennelin.ecom.mads.adtypes;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.fennelin.ecom.mads.AdBrowserDialog;

/**
 * e=1 with ot=1: opens the target in the in-app browser.
 */
public class BannerAdKind implements AdKind {

	@Override
	public boolean handleUrl(Context context, Uri uri, WebView view) {
		// The dialog needs a context that can show windows, such as an activity.
		new AdBrowserDialog(context, uri.toString()).show();
		return true;
	}
}
