package com.fennelin.ecom.mads;

import static com.fennelin.ecom.mads.StandIn.find;
import static com.fennelin.ecom.mads.StandIn.requests;
import static com.fennelin.ecom.mads.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

	private Activity activity;
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private int since;

	@Before
	public void setUp() throws Exception {
		since = StandIn.server().requests().size();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void popupShowsEveryBodyWithItsDotsLoopsBillsClicksAndDismisses() throws Exception {
		InterstitialAd ad = new InterstitialAd(activity, InterstitialAd.AdSize.SIZE_300x250, "200_1");
		ad.setAdListener(recorder());
		ad.loadAd();
		waitFor(() -> events.contains("received"));
		// the popup goes over the ad's activity when shown with another context
		ad.show(activity.getApplicationContext());
		assertTrue(ad.isShowing());

		ViewPager pager = find(popupRoot(), ViewPager.class);
		// three bodies, with the last and the first copied at the ends for the loop
		assertEquals(5, pager.getAdapter().getCount());
		waitFor(() -> pager.getChildCount() == 5);
		assertEquals(1, pager.getCurrentItem());
		View indicator = ((ViewGroup) pager.getParent()).getChildAt(1);
		Field dots = indicator.getClass().getDeclaredField("count");
		dots.setAccessible(true);
		assertEquals(3, dots.getInt(indicator));

		// once every page has loaded the ad counts as shown and the carousel starts
		List<WebView> pages = new ArrayList<WebView>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			pages.add((WebView) pager.getChildAt(i));
		}
		for (WebView page : pages) {
			shadowOf(page).getWebViewClient().onPageFinished(page, null);
		}
		assertEquals(1, Collections.frequency(events, "shown"));
		// a touch that is cancelled lets the carousel go on
		long now = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		StandIn.advance(Duration.ofSeconds(4));
		assertEquals(2, pager.getCurrentItem());

		String body = shadowOf(pages.get(1)).getLastLoadDataWithBaseURL().data;
		String link = body.substring(body.indexOf("href=\"") + 6, body.indexOf("\">open"));
		assertTrue(shadowOf(pages.get(1)).getWebViewClient().shouldOverrideUrlLoading(pages.get(1), link));
		assertTrue(events.contains("click"));
		waitFor(() -> !requests(since, "GET adm.adserver.example /click?", "&view=2&muid=200&mmid=1").isEmpty());

		// the carousel is whole again when it is detached and attached again
		ViewGroup carousel = (ViewGroup) pager.getParent();
		ViewGroup popup = (ViewGroup) carousel.getParent();
		popup.removeView(carousel);
		popup.addView(carousel);
		assertEquals(pager, carousel.getChildAt(0));

		ad.dismiss();
		assertFalse(ad.isShowing());
		assertTrue(events.contains("dismissed"));
	}

	@Test
	public void anEmptyAdArrayIsAFailureAndNothingShows() throws Exception {
		InterstitialAd ad = new InterstitialAd(activity, InterstitialAd.AdSize.SIZE_300x250, "200_3");
		ad.setAdListener(recorder());
		ad.stopLoading();
		ad.show();
		assertFalse(ad.isShowing());
		ad.loadAd();
		waitFor(() -> events.contains("failed"));
		assertFalse(events.contains("received"));
		ad.show();
		assertFalse(ad.isShowing());

		// an ad made without an activity fails each load at once
		InterstitialAd orphan = new InterstitialAd(activity.getApplicationContext(), InterstitialAd.AdSize.SIZE_300x250, "200_3");
		orphan.setAdListener(recorder());
		orphan.loadAd();
		orphan.loadAd();
		assertEquals(3, Collections.frequency(events, "failed"));
	}

	@Test
	public void fullScreenAdOpensAdActivityWhichClosesByButtonAndByTimer() throws Exception {
		InterstitialAd ad = new InterstitialAd(activity, InterstitialAd.AdSize.FULL_SCREEN, "123_45");
		ad.setAdListener(recorder());
		ad.loadAd();
		waitFor(() -> events.contains("received"));
		assertEquals(5, FullScreenConfig.timer.getDuration());
		assertEquals(1, requests(since, "/ad?", "sty=3").size());

		ad.show();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());
		AdActivity full = Robolectric.buildActivity(AdActivity.class, started).setup().get();
		WebView page = find(full.getWindow().getDecorView(), WebView.class);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("interstitial 1 for 123_45"));
		find(full.getWindow().getDecorView(), ImageButton.class).performClick();
		assertTrue(full.isFinishing());

		ad.show();
		full = Robolectric.buildActivity(AdActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		StandIn.advance(Duration.ofSeconds(4));
		assertFalse(full.isFinishing());
		StandIn.advance(Duration.ofSeconds(1));
		assertTrue(full.isFinishing());
	}

	private View popupRoot() {
		List<View> roots = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		return roots.get(roots.size() - 1);
	}

	private AdListener recorder() {
		return new AdListener() {
			@Override
			public void onReceiveAd(Ad ad) {
				events.add("received");
			}

			@Override
			public void onFailedToReceiveAd(Ad ad) {
				events.add("failed");
			}

			@Override
			public void onShowAd() {
				events.add("shown");
			}

			@Override
			public void onClick(Ad ad) {
				events.add("click");
			}

			@Override
			public void onAdDismiss(Ad ad) {
				events.add("dismissed");
			}
		};
	}
}
