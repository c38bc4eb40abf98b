// Stand-in for the mediation SDK that loads the galribex adapters (not available here): records an
// interstitial's impressions and clicks with its manager.
package com.galribex.screen.interstitial;

import com.galribex.a.b.d;
import com.galribex.screen.a;

public class AdInstlReportManager extends a {

	private final AdInstlManager manager;

	public AdInstlReportManager(AdInstlManager manager) {
		this.manager = manager;
	}

	@Override
	public void reportImpression(d ration) {
		manager.impressions++;
	}

	@Override
	public void reportClick(d ration) {
		manager.clicks++;
	}
}
