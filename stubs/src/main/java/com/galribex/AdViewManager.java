// Stand-in for the mediation SDK that loads the galribex adapters (not available here): the banner
// rations in priority order, and the rollover list a failed ration leaves.
package com.galribex;

import com.galribex.a.b.d;

import java.util.ArrayList;
import java.util.List;

public class AdViewManager {

	private final List<d> rations;
	private final List<d> rollovers = new ArrayList<d>();

	public AdViewManager(List<d> rations) {
		this.rations = rations;
		resetRollover();
	}

	public void resetRollover() {
		rollovers.clear();
		rollovers.addAll(rations);
	}

	public d nextRollover(d failed) {
		rollovers.remove(failed);
		return rollovers.isEmpty() ? null : rollovers.get(0);
	}

	public d first() {
		return rations.isEmpty() ? null : rations.get(0);
	}
}
