package com.fennelin.ecom.mads.util;

import com.fennelin.ecom.mads.SDKInitial;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the SDK's caught exceptions to the maker's report server, while the ad server's control
 * data ("reportbug") keeps it enabled.
 */
public class ExceptionReporter {

	private static final String REPORT_URL = "http://adm.stats.example/bug";

	private static final ExceptionReporter instance = new ExceptionReporter();

	private static String publisherId;

	/**
	 * Off until setEnabled(true); until then, reports only go to the log.
	 */
	private volatile boolean enabled = false;

	public static ExceptionReporter getInstance() {
		return instance;
	}

	public static void setPublisherId(String id) {
		publisherId = id;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void report(final Throwable e) {
		if (null == e) {
			return;
		}
		LogUtils.d("ExceptionReporter", String.valueOf(e));
		if (!enabled) {
			return;
		}
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		final Map<String, String> params = new HashMap<String, String>();
		// Sent as "null" when no publisher id was set.
		params.put("publisher", String.valueOf(publisherId));
		params.put("cid", SDKInitial.getChannelID());
		params.put("ver", "2.3.3");
		params.put("bug", trace.toString());
		// Each report posts on its own new thread, so report never blocks the caller; a failed
		// post is only logged.
		new Thread() {
			@Override
			public void run() {
				try {
					HttpUtil.postForm(REPORT_URL, params);
				} catch (Exception ignored) {
					LogUtils.d("ExceptionReporter", "report failed: " + ignored);
				}
			}
		}.start();
	}
}
