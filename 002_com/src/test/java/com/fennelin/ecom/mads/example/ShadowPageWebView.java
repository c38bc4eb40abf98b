package com.fennelin.ecom.mads.example;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's web view, remembering every view given an ad page, in a window or not, so that
 * the example can tell each one that its page finished loading, as a renderer would.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

	static final List<WebView> loaded = Collections.synchronizedList(new ArrayList<WebView>());

	@RealObject
	private WebView view;

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		loaded.add(view);
	}
}
