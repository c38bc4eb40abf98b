package com.fennelin.ecom.mads.util;

/**
 * Reports an uncaught exception through ExceptionReporter, then hands it to the handler that was
 * there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;

	private final Thread.UncaughtExceptionHandler previous;

	private CrashHandler(Thread.UncaughtExceptionHandler previous) {
		this.previous = previous;
	}

	/**
	 * Synchronized and installed only once, so the handler never chains to itself.
	 */
	public static synchronized void init() {
		if (null == instance) {
			// The earlier handler is kept and called after reporting, so its usual handling still
			// follows.
			instance = new CrashHandler(Thread.getDefaultUncaughtExceptionHandler());
			Thread.setDefaultUncaughtExceptionHandler(instance);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ExceptionReporter.getInstance().report(ex);
		if (null != previous) {
			previous.uncaughtException(thread, ex);
		}
	}
}
