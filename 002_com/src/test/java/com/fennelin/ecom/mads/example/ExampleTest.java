package com.fennelin.ecom.mads.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.fennelin.ecom.mads.AdView;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Runs ExampleActivity for a few seconds against the ad-server stand-in (the one already running
 * on port 80, or its own) and prints what the SDK showed and reported. Robolectric has no web
 * renderer, so the example tells each loaded ad page that it finished loading.
 */
@RunWith(RobolectricTestRunner.class)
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
			for (View root : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
				finishPageLoads(root);
			}
			Thread.sleep(20);
		}

		AdView textAd = (AdView) activity.text.getChildAt(0);
		System.out.println("[example] text ad page: " + title(shadowOf(textAd.webView)));
		for (int i = 0; i < activity.banner.getChildCount(); i++) {
			System.out.println("[example] banner shows: " + activity.banner.getChildAt(i).getTag());
		}
		System.out.println("[example] interstitial showing: " + activity.interstitial.isShowing());
		assertTrue(activity.banner.getChildCount() > 0 || null != activity.banner.nextRation);
		assertTrue(activity.interstitial.isShowing());
		activity.interstitial.dismiss();
	}

	private final Set<Object> finished = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

	private void finishPageLoads(View view) {
		if (view instanceof WebView) {
			ShadowWebView web = shadowOf((WebView) view);
			if (null != web.getLastLoadDataWithBaseURL() && finished.add(web.getLastLoadDataWithBaseURL())) {
				web.getWebViewClient().onPageFinished((WebView) view, null);
			}
		} else if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				finishPageLoads(group.getChildAt(i));
			}
		}
	}

	private static String title(ShadowWebView web) {
		if (null == web.getLastLoadDataWithBaseURL()) {
			return "(none)";
		}
		Matcher m = Pattern.compile("<b>([^<]*)</b>").matcher(web.getLastLoadDataWithBaseURL().data);
		return m.find() ? m.group(1) : "(empty)";
	}
}
