package com.fennelin.ecom.mads;

/**
 * Settings the ad server gives every full-screen ad.
 */
public class FullScreenConfig {

	/**
	 * How long AdActivity shows an ad before it closes by itself ("cis", in seconds; 0 = until
	 * closed).
	 */
	public static final Timer timer = new Timer();

	public static class Timer {

		private volatile int duration;

		/**
		 * Zero or less leaves AdActivity open until it is closed.
		 */
		public void setDuration(int seconds) {
			this.duration = seconds;
		}

		public int getDuration() {
			return duration;
		}
	}
}
