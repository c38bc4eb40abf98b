// Stand-in for the mediation SDK that loads the galribex adapters (not available here): the banner
// host. It builds the registered adapter for a ration, shows the view the adapter adds, rolls over
// to the next ration on failure, and records what the adapter reports.
package com.galribex;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galribex.a.b.d;
import com.galribex.adapters.AdViewAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

public class AdViewStream extends FrameLayout {

	public final WeakReference<Activity> activityReference;
	public final AdViewManager adViewManager;
	private final a_2 registry;
	private AdViewAdapter adapter;

	public int successes, failures, impressions, clicks, displays, rotations;

	public AdViewStream(Activity activity, a_2 registry, List<d> rations) {
		super(activity);
		this.activityReference = new WeakReference<Activity>(activity);
		this.registry = registry;
		this.adViewManager = new AdViewManager(rations);
	}

	public void start() {
		handle(adViewManager.first());
	}

	private void handle(d ration) {
		if (null != adapter) {
			adapter.clean();
			adapter = null;
		}
		if (null == ration) {
			com.galribex.a.d.P("no ration left");
			return;
		}
		try {
			adapter = (AdViewAdapter) registry.bannerAdapter(ration.type).newInstance();
		} catch (Exception e) {
			com.galribex.a.d.P("no adapter for " + ration.type + ": " + e);
			handle(adViewManager.nextRollover(ration));
			return;
		}
		adapter.ration = ration;
		adapter.adViewLayoutReference = new WeakReference<AdViewStream>(this);
		adapter.initAdapter(this, ration);
		adapter.handle();
	}

	public void AddSubView(View view) {
		removeAllViews();
		addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void onSuccessed(d ration) {
		successes++;
	}

	public void onFailed(d ration) {
		failures++;
		handle(adViewManager.nextRollover(ration));
	}

	public void reportImpression() {
		impressions++;
	}

	public void reportClick() {
		clicks++;
	}

	public void notifyDisplay() {
		displays++;
	}

	public void rotateThreadedDelayed() {
		rotations++;
	}
}
