// Stand-in for the mediation SDK that loads the galribex adapters (not available here): the base of
// the adapters it loads, with the fields the host fills before it calls initAdapter and handle.
package com.galribex.adapters;

import android.content.Context;

import com.galribex.AdViewStream;
import com.galribex.a.b.d;
import com.galribex.screen.interstitial.AdInstlManager;

import java.lang.ref.WeakReference;

public abstract class AdViewAdapter {

	public d ration;
	public WeakReference<AdViewStream> adViewLayoutReference;
	public WeakReference<AdInstlManager> adInstlMgr;
	/**
	 * An interstitial show was asked for.
	 */
	protected boolean isShow = false;

	public void initAdapter(AdViewStream adViewStream, d ration) {
	}

	public void initAdapter(AdInstlManager adInstlManager, d ration) {
	}

	public abstract void handle();

	public void clean() {
	}

	public void onSuccessed(AdViewStream adViewStream, d ration) {
		adViewStream.onSuccessed(ration);
	}

	public void onFailed(AdViewStream adViewStream, d ration) {
		adViewStream.onFailed(ration);
	}

	public void showInstl(Context activity) {
		isShow = true;
	}
}
