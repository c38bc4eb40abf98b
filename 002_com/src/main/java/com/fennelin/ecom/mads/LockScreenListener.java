package com.fennelin.ecom.mads;

/**
 * Told when the device screen locks and when it unlocks.
 */
public interface LockScreenListener {

	void onScreenLocked();

	void onScreenUnLocked();
}
