// Stand-in for the mediation SDK that loads the galribex adapters (not available here): what an
// interstitial report manager does.
package com.galribex.screen;

import com.galribex.a.b.d;

public abstract class a {

	public abstract void reportImpression(d ration);

	public abstract void reportClick(d ration);
}
