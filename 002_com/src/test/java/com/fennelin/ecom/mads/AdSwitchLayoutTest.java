package com.fennelin.ecom.mads;

import static com.fennelin.ecom.mads.StandIn.requests;
import static com.fennelin.ecom.mads.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.fennelin.ecom.mads.adapters.BaiduAdapter;
import com.fennelin.ecom.mads.util.StatisticsManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdSwitchLayoutTest {

	private Activity activity;
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private int since;

	@Before
	public void setUp() throws Exception {
		since = StandIn.server().requests().size();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void bannerShowsTheChosenNetworkRotatesAndCountsStatistics() throws Exception {
		Method clearAll = StatisticsManager.class.getDeclaredMethod("clearAll");
		clearAll.setAccessible(true);
		clearAll.invoke(null);
		AdSwitchLayout layout = new AdSwitchLayout(activity, AdSwitchLayout.AdType.BANNER, "200_2");
		layout.setAdSwitchListener(recorder());
		activity.setContentView(layout);

		// eCPM order GDT, Baidu, own: the GDT stand-in's view is pushed and shown
		waitFor(() -> events.contains("shown"));
		assertEquals("gdt", layout.getChildAt(layout.getChildCount() - 1).getTag());
		assertEquals(4, layout.activeRation.getId());

		// after switchSeconds (5) the ration (al=0) is loaded again and replaces the old view
		View first = layout.getChildAt(0);
		StandIn.advance(Duration.ofSeconds(5));
		waitFor(() -> Collections.frequency(events, "shown") == 2);
		assertEquals(1, layout.getChildCount());
		assertTrue(first != layout.getChildAt(0));

		Method upload = StatisticsManager.class.getDeclaredMethod("upload");
		upload.setAccessible(true);
		assertTrue((Boolean) upload.invoke(null));
		List<String> posts = requests(since, "POST adm.stats.example /st", "\"publisher\":\"200_2\"");
		assertEquals(1, posts.size());
		// each of the two GDT banners counts one show
		assertTrue(posts.get(0), posts.get(0).matches(".*\\{\"id\":4,\"t\":2,\"publisher\":\"200_2\",\"it\":0,\"st\":\\d+,\"sht\":2,.*"));
	}

	@Test
	public void failingNetworksRollOverInTheirOrderToTheOwnAd() throws Exception {
		AdSwitchLayout layout = new AdSwitchLayout(activity, AdSwitchLayout.AdType.BANNER, "200_1");
		layout.setAdSwitchListener(recorder());
		activity.setContentView(layout);

		// Baidu and GDT lack their secrets and fail; the own AdView then asks the ad server
		waitFor(() -> events.contains("received"));
		assertFalse(events.contains("failed"));
		assertEquals(1, layout.nextRation.getId());
		assertEquals(1, requests(since, "GET adm.adserver.example /ad?fmt=", "muid=200&mmid=1&sty=2").size());
		// without telephony the device id is the UUID kept in a private file
		assertTrue(requests(since, "&mid=&").isEmpty());
	}

	@Test
	public void aDestroyedBaiduAdapterHearsNoMoreFromItsView() throws Exception {
		// a layout whose unreadable config leaves it to the adapter made here
		ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) AdSwitchLayout.scheduler;
		AdSwitchLayout layout = new AdSwitchLayout(activity, AdSwitchLayout.AdType.BANNER, "200_4");
		layout.setAdSwitchListener(recorder());
		waitFor(() -> null != layout.adSwitchManager && 0 == scheduler.getActiveCount());
		AdRation ration = new AdRation();
		ration.setId(2);
		ration.setKey("baidu-app");
		ration.setChargeId("baidu-secret");
		BaiduAdapter adapter = new BaiduAdapter(layout, ration);
		adapter.handle(false);
		com.baidu.mobads.AdView view = StandIn.find(layout, com.baidu.mobads.AdView.class);

		adapter.destroy();
		view.performClick();
		assertFalse(events.contains("click"));
	}

	@Test
	public void badPublisherIdsThrowAndAnUnreadableConfigIsFetchedAgainLater() throws Exception {
		for (String id : new String[] { null, "12345", "_45", "a_1" }) {
			try {
				new AdSwitchLayout(activity, AdSwitchLayout.AdType.BANNER, id);
				fail(id);
			} catch (IllegalArgumentException expected) {
				// as documented
			}
		}

		ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) AdSwitchLayout.scheduler;
		int pending = scheduler.getQueue().size();
		AdSwitchLayout layout = new AdSwitchLayout(activity, AdSwitchLayout.AdType.BANNER, "200_4");
		activity.setContentView(layout);
		waitFor(() -> scheduler.getQueue().size() > pending);
		assertFalse(layout.adSwitchManager.isReady());
		assertNull(layout.activeRation);
		assertEquals(1, requests(since, "/adloopconfig?publisher=200_4").size());
	}

	@Test
	public void textAdShowsTheServersHtml() throws Exception {
		AdSwitchLayout layout = new AdSwitchLayout(activity, AdSwitchLayout.AdType.TEXT, "123_45");
		activity.setContentView(layout);
		AdView adView = (AdView) layout.getChildAt(0);
		ShadowWebView web = shadowOf(adView.webView);
		waitFor(() -> null != web.getLastLoadDataWithBaseURL());
		String html = web.getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("text ad for 123_45"));
		assertEquals(1, requests(since, "/ad?", "muid=123&mmid=45&sty=1").size());
	}

	@Test
	public void anEmptyTextAdIsHidden() throws Exception {
		AdSwitchLayout layout = new AdSwitchLayout(activity, AdSwitchLayout.AdType.TEXT, "200_3");
		activity.setContentView(layout);
		AdView adView = (AdView) layout.getChildAt(0);
		waitFor(() -> adView.isReady());
		assertEquals(View.GONE, adView.getVisibility());
	}

	private AdSwitchListener recorder() {
		return new AdSwitchListener() {
			@Override
			public void onReceiveAd() {
				events.add("received");
			}

			@Override
			public void onFailedToReceiveAd() {
				events.add("failed");
			}

			@Override
			public void onClick() {
				events.add("click");
			}

			@Override
			public void onShowAd() {
				events.add("shown");
			}
		};
	}
}
