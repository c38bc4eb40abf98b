package com.fennelin.ecom.mads;

import java.util.HashMap;
import java.util.Map;

/**
 * Extra parameters for one ad request.
 */
public class AdRequest {

	private final Map<String, String> requestMap = new HashMap<String, String>();

	/**
	 * Returns the live map, not a copy; callers add parameters to it directly.
	 */
	public Map<String, String> getRequestMap() {
		return requestMap;
	}
}
