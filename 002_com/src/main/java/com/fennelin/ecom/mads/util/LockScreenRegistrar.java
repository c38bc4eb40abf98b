package com.fennelin.ecom.mads.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fennelin.ecom.mads.LockScreenListener;

/**
 * Tells its listener when the screen goes off and when the user unlocks it again.
 */
public class LockScreenRegistrar {

	private final Context context;
	private final LockScreenListener listener;
	private BroadcastReceiver receiver;

	public LockScreenRegistrar(Context context, LockScreenListener listener) {
		this.context = context.getApplicationContext();
		this.listener = listener;
	}

	public void register() {
		if (null != receiver) {
			return;
		}
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
					listener.onScreenLocked();
				} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
					listener.onScreenUnLocked();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		context.registerReceiver(receiver, filter);
	}

	public void unregister() {
		if (null != receiver) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}
}
