package com.fennelin.ecom.mads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.fennelin.ecom.stubs.AdServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The ad-server stand-in on port 80 for the tests, waiting while the main looper runs, and
 * resetting the SDK's singletons.
 */
public final class StandIn {

	private static AdServer server;

	private StandIn() {
	}

	public static synchronized AdServer server() throws Exception {
		if (null == server) {
			server = AdServer.start(80);
		}
		return server;
	}

	/**
	 * Clears a static field: SdkInfo, DownloadQueue and AdGlobals.receiver keep the first context
	 * or publisher they were given for the whole process.
	 */
	public static void forget(Class<?> type, String field) throws ReflectiveOperationException {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Stops the stand-in; server() starts it again.
	 */
	public static synchronized void stop() {
		if (null != server) {
			server.stop();
			server = null;
		}
	}

	/**
	 * The requests since the given count whose line contains every part.
	 */
	public static List<String> requests(int since, String... parts) {
		List<String> all = server.requests();
		List<String> found = new ArrayList<String>();
		for (String line : all.subList(Math.min(since, all.size()), all.size())) {
			boolean match = true;
			for (String part : parts) {
				match &= line.contains(part);
			}
			if (match) {
				found.add(line);
			}
		}
		return found;
	}

	/**
	 * Runs the main looper (and what background threads post to it) until the condition holds.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	/**
	 * Moves the main looper's clock on, running what falls due.
	 */
	public static void advance(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	/**
	 * The first view of the type in the tree, depth first.
	 */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (null != found) {
					return found;
				}
			}
		}
		return null;
	}
}
