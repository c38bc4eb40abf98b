// Stand-in for the mediation SDK that loads the galribex adapters (not available here): its run
// mode.
package com.galribex;

public class AdViewTargeting {

	public enum RunMode {
		NORMAL, TEST
	}

	private static RunMode runMode = RunMode.NORMAL;

	public static RunMode getRunMode() {
		return runMode;
	}

	public static void setRunMode(RunMode mode) {
		runMode = mode;
	}
}
