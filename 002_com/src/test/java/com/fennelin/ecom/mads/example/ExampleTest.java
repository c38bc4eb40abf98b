package com.fennelin.ecom.mads.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.fennelin.ecom.mads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs ExampleActivity for a few seconds against the ad-server stand-in (the one already running
 * on port 80, or its own) and prints what the SDK showed and reported. Robolectric has no web
 * renderer, so the example tells each page that the SDK loads that it finished loading.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class ExampleTest {

	@Test
	public void runTheExample() throws Exception {
		try {
			com.fennelin.ecom.mads.StandIn.server();
		} catch (IOException alreadyRunning) {
			System.out.println("[example] using the ad-server stand-in that is already running");
		}
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		for (int i = 0; i < 150; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<WebView> views;
			synchronized (ShadowPageWebView.loaded) {
				views = new ArrayList<WebView>(ShadowPageWebView.loaded);
			}
			for (WebView view : views) {
				ShadowWebView web = shadowOf(view);
				if (finished.add(web.getLastLoadDataWithBaseURL())) {
					web.getWebViewClient().onPageFinished(view, null);
				}
			}
			Thread.sleep(20);
		}

		AdView textAd = (AdView) activity.text.getChildAt(0);
		System.out.println("[example] text ad page: " + title(shadowOf(textAd.webView)));
		assertTrue(activity.said.contains("banner: shown"));
		assertTrue(activity.said.contains("text: shown"));
		assertTrue(activity.said.contains("interstitial: shown"));
		activity.interstitial.dismiss();
	}

	private final Set<Object> finished = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

	private static String title(ShadowWebView web) {
		if (null == web.getLastLoadDataWithBaseURL()) {
			return "(none)";
		}
		Matcher m = Pattern.compile("<b>([^<]*)</b>").matcher(web.getLastLoadDataWithBaseURL().data);
		return m.find() ? m.group(1) : "(empty)";
	}
}
