package com.fennelin.ecom.mads.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDKUtilsTest {

	@Test
	public void theBatteryLevelFollowsTheBattery() {
		Application application = RuntimeEnvironment.getApplication();
		SDKUtils.setContext(application);
		application.sendStickyBroadcast(battery(50));
		assertEquals(50, SDKUtils.getBatteryLevel());
		application.sendStickyBroadcast(battery(80));
		assertEquals(80, SDKUtils.getBatteryLevel());
	}

	private static Intent battery(int level) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100);
	}
}
