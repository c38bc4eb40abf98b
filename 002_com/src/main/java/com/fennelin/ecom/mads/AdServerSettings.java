package com.fennelin.ecom.mads;

import com.fennelin.ecom.mads.util.SDKUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of an ad server request: its own settings, the device's facts and the
 * publisher's targeting.
 */
public class AdServerSettings {

	private static final String AD_SERVER_URL = "http://adm.adserver.example/ad";

	/**
	 * Insertion order is kept, so the query string lists parameters in the order they were added.
	 */
	private final Map<String, String> settings = new LinkedHashMap<String, String>();

	public void addSetting(String key, String value) {
		settings.put(key, value);
	}

	public void addSettings(Map<String, String> map) {
		if (null != map) {
			settings.putAll(map);
		}
	}

	public String getRequestUrl() {
		// Works on a copy, so settings never change. Built-in and device values, then targeting
		// entries, overwrite any caller setting with the same key.
		Map<String, String> params = new LinkedHashMap<String, String>(settings);
		params.put("os", "1");
		params.put("ver", "2.3.3");
		params.put("cid", SDKInitial.getChannelID());
		// Device parameters are left out while no context is known.
		if (null != SDKUtils.getContext()) {
			params.put("pn", SDKUtils.getPackageName());
			params.put("av", SDKUtils.getAppVersion());
			params.put("mid", SDKUtils.getDeviceId());
			params.put("nett", String.valueOf(SDKUtils.getNetworkType()));
			params.put("sw", String.valueOf(SDKUtils.getScreenWidth()));
			params.put("sh", String.valueOf(SDKUtils.getScreenHeight()));
		}
		params.putAll(AdTargeting.getTargetingMap());

		StringBuilder url = new StringBuilder(AD_SERVER_URL).append('?');
		boolean first = true;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (!first) {
				url.append('&');
			}
			first = false;
			// Only values are encoded; keys go in as given. A null value becomes an empty
			// parameter, e.g. "pn=".
			url.append(entry.getKey()).append('=').append(encode(entry.getValue()));
		}
		return url.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(null == value ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
