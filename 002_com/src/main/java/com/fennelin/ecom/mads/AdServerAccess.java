package com.fennelin.ecom.mads;

import com.fennelin.ecom.mads.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one ad server answer with the web view's user agent and hands it to its handler.
 */
public class AdServerAccess extends AsyncTaskEx<String, Void, String> {

	private final String userAgent;
	private final AdResponseHandler handler;
	/**
	 * Set on the pool thread and read in onPostExecute on the main thread, hence volatile.
	 */
	private volatile Throwable error;

	public AdServerAccess(String userAgent, AdResponseHandler handler) {
		this.userAgent = userAgent;
		this.handler = handler;
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			try {
				conn.setConnectTimeout(30 * 1000);
				conn.setReadTimeout(30 * 1000);
				if (null != userAgent) {
					conn.setRequestProperty("User-Agent", userAgent);
				}
				int code = conn.getResponseCode();
				// Any status but 200, including 204 or a redirect, is handled as an error.
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("Ad server answered " + code);
				}
				InputStream is = conn.getInputStream();
				try {
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					// The whole body is held in memory and decoded as UTF-8, whatever charset the
					// server declares.
					for (int n; (n = is.read(buffer)) > 0;) {
						body.write(buffer, 0, n);
					}
					return body.toString("UTF-8");
				} finally {
					is.close();
				}
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			LogUtils.e("AdServerAccess", "request " + urls[0], e);
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(String response) {
		// On any failure, error is set and response is null, so exactly one of the two handler
		// methods runs.
		if (null != error) {
			handler.processError(error.getMessage(), error);
		} else {
			handler.processResponse(response);
		}
	}
}
