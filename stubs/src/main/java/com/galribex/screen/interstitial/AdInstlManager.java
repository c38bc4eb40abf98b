// Stand-in for the mediation SDK that loads the galribex adapters (not available here): the
// interstitial host. It tries its rations in priority order through the registered adapters,
// passes show requests on, and records what the adapters report.
package com.galribex.screen.interstitial;

import android.app.Activity;
import android.content.Context;

import com.galribex.a.b.d;
import com.galribex.a_2;
import com.galribex.adapters.AdViewAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

public class AdInstlManager {

	public final Activity activityReference;
	private final a_2 registry;
	private final List<d> rations;
	private int priority = -1;
	private AdViewAdapter adapter;

	public int received, failures, impressions, clicks;

	public AdInstlManager(Activity activity, a_2 registry, List<d> rations) {
		this.activityReference = activity;
		this.registry = registry;
		this.rations = rations;
	}

	public void requestAd() {
		priority = -1;
		next();
	}

	/**
	 * The current ration failed: try the next priority.
	 */
	public void rotateThreadedPri() {
		failures++;
		next();
	}

	private void next() {
		adapter = null;
		priority++;
		if (priority >= rations.size()) {
			com.galribex.a.d.P("no interstitial ration left");
			return;
		}
		d ration = rations.get(priority);
		try {
			adapter = (AdViewAdapter) registry.instlAdapter(ration.type).newInstance();
		} catch (Exception e) {
			com.galribex.a.d.P("no adapter for " + ration.type + ": " + e);
			next();
			return;
		}
		adapter.ration = ration;
		adapter.adInstlMgr = new WeakReference<AdInstlManager>(this);
		adapter.initAdapter(this, ration);
		adapter.handle();
	}

	public void AdReceiveAd(int networkType, Object info) {
		received++;
	}

	public void showInstl(Context context) {
		if (null != adapter) {
			adapter.showInstl(context);
		}
	}
}
