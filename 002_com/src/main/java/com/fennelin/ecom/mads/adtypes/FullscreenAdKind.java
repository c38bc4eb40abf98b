package com.fennelin.ecom.mads.adtypes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

/**
 * e=1 with ot=2: opens the target outside the app, in the system browser.
 */
public class FullscreenAdKind implements AdKind {

	@Override
	public boolean handleUrl(Context context, Uri uri, WebView view) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK lets this start from any context, including the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}
}
