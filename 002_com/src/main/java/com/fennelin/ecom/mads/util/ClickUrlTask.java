package com.fennelin.ecom.mads.util;

import com.fennelin.ecom.mads.AsyncTaskEx;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls the billing URL of a clicked ad in the background.
 */
public class ClickUrlTask extends AsyncTaskEx<String, Void, Void> {

	@Override
	protected Void doInBackground(String... urls) {
		// Each URL is tried on its own; one failure does not stop the rest.
		for (String url : urls) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(30 * 1000);
				conn.setReadTimeout(30 * 1000);
				conn.setRequestProperty("User-Agent", SDKUtils.getUserAgent());
				// getResponseCode sends the request. The body is never read, and the status is
				// only logged.
				LogUtils.d("ClickUrlTask", "click " + url + " -> " + conn.getResponseCode());
				conn.disconnect();
			} catch (Exception e) {
				ExceptionReporter.getInstance().report(e);
				LogUtils.e("ClickUrlTask", "click " + url, e);
			}
		}
		return null;
	}
}
