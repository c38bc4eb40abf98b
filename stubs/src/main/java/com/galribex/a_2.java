// Stand-in for the mediation SDK that loads the galribex adapters (not available here): its
// registry of adapter classes by network type, banner (a) and interstitial (b).
package com.galribex;

import java.util.HashMap;
import java.util.Map;

public class a_2 {

	private final Map<Integer, Class<?>> bannerAdapters = new HashMap<Integer, Class<?>>();
	private final Map<Integer, Class<?>> instlAdapters = new HashMap<Integer, Class<?>>();

	public void a(int networkType, Class<?> adapterClass) {
		bannerAdapters.put(networkType, adapterClass);
	}

	public void b(int networkType, Class<?> adapterClass) {
		instlAdapters.put(networkType, adapterClass);
	}

	public Class<?> bannerAdapter(int networkType) {
		return bannerAdapters.get(networkType);
	}

	public Class<?> instlAdapter(int networkType) {
		return instlAdapters.get(networkType);
	}

	/**
	 * Lets an adapter class register itself through its static load(a_2).
	 */
	public void load(String adapterClassName) throws Exception {
		Class.forName(adapterClassName).getMethod("load", a_2.class).invoke(null, this);
	}
}
