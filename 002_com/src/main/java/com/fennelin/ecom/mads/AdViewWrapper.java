package com.fennelin.ecom.mads;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.fennelin.ecom.mads.adapters.AdSwitchAdapter;

/**
 * The container an adapter puts its ad view in; taken off the screen, it destroys its adapter.
 */
public class AdViewWrapper extends RelativeLayout {

	private final AdSwitchAdapter adapter;

	public AdViewWrapper(Activity activity, AdSwitchAdapter adapter) {
		super(activity);
		this.adapter = adapter;
	}

	/**
	 * Every detach from the window destroys the adapter, including a temporary removal from the
	 * layout.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (null != adapter) {
			adapter.destroy();
		}
	}
}
