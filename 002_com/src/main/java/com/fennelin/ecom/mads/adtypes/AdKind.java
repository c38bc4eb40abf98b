package com.fennelin.ecom.mads.adtypes;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

/**
 * What a click on an ad does with the link's target; true when the click was handled.
 */
public interface AdKind {

	/**
	 * Every implementation shown returns true after starting its action.
	 */
	boolean handleUrl(Context context, Uri uri, WebView view);
}
