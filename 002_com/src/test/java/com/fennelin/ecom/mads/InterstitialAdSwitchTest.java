package com.fennelin.ecom.mads;

import static com.fennelin.ecom.mads.StandIn.requests;
import static com.fennelin.ecom.mads.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdSwitchTest {

	private Activity activity;
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private int since;

	@Before
	public void setUp() throws Exception {
		since = StandIn.server().requests().size();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		forgetSdkInfo();
	}

	/**
	 * SdkInfo keeps one instance a process, made for the first publisher asked for.
	 */
	private static void forgetSdkInfo() throws ReflectiveOperationException {
		Field instance = SdkInfo.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void theFirstNetworkInEcpmOrderIsLoadedAndShown() throws Exception {
		InterstitialAdSwitch ad = new InterstitialAdSwitch(activity, InterstitialAd.AdSize.SIZE_300x250, "200_2");
		ad.setInterstitialAdSwitchListener(recorder());
		ad.loadAd();
		waitFor(() -> events.contains("received"));
		ad.showAd(activity);
		// the GDT stand-in's popup
		assertTrue(events.contains("shown"));
		assertTrue(ad.dismiss());
		assertTrue(events.contains("dismissed"));
		assertFalse(events.contains("failed"));
	}

	@Test
	public void failingNetworksHandTheSwitchToTheNextRation() throws Exception {
		// eCPM order Baidu, GDT, own: the first two lack their secrets
		InterstitialAdSwitch ad = new InterstitialAdSwitch(activity, InterstitialAd.AdSize.SIZE_300x250, "200_1");
		ad.setInterstitialAdSwitchListener(recorder());
		ad.loadAd();
		waitFor(() -> events.contains("received"));
		assertFalse(events.contains("failed"));
		assertEquals(1, requests(since, "GET adm.adserver.example /ad?", "muid=200&mmid=1&sty=6", "ideaid=77").size());
		ad.showAd(activity);
		assertTrue(ad.isShowing());
		assertTrue(ad.dismiss());
	}

	@Test
	public void sdkInfoParsesTheRationsChoosesByWeightAndFollowsTheEcpmOrder() throws Exception {
		SdkInfo weighted = SdkInfo.getInstance(activity, "123_45");
		weighted.fetchConfig3();
		assertTrue(weighted.isReady());
		List<RandomInterstitialAdBean> tried = new ArrayList<RandomInterstitialAdBean>();
		for (RandomInterstitialAdBean ration; null != (ration = weighted.nextRation(tried));) {
			tried.add(ration);
		}
		assertEquals(3, tried.size());
		assertEquals("123_45", tried.get(0).getKey());
		assertEquals("baidu-app", tried.get(1).getKey());
		assertEquals("baidu-secret", tried.get(1).getLandingPage());
		assertEquals("gdt-pos", tried.get(2).getImageUrl());
		assertEquals(25, tried.get(1).getAdStyle());

		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		for (int i = 0; i < 4000; i++) {
			counts.merge(weighted.selectRation().getId(), 1, Integer::sum);
		}
		assertEquals(2400, counts.get(1), 200);
		assertEquals(1000, counts.get(2), 200);
		assertEquals(600, counts.get(4), 200);
		// switch_model 1 leaves the order as configured
		weighted.sortRationsByEcpm();
		assertEquals(1, weighted.nextRation(new ArrayList<RandomInterstitialAdBean>()).getId());

		forgetSdkInfo();
		SdkInfo ecpm = SdkInfo.getInstance(activity, "200_2");
		ecpm.fetchConfig3();
		ecpm.sortRationsByEcpm();
		for (int i = 0; i < 20; i++) {
			assertEquals(4, ecpm.selectRation().getId());
		}
		tried.clear();
		tried.add(ecpm.nextRation(tried));
		tried.add(ecpm.nextRation(tried));
		tried.add(ecpm.nextRation(tried));
		assertEquals(2, tried.get(1).getId());
		assertEquals(1, tried.get(2).getId());
		assertNull(ecpm.nextRation(tried));
	}

	private InterstitialAdSwitchListener recorder() {
		return new InterstitialAdSwitchListener() {
			@Override
			public void onReceiveAd() {
				events.add("received");
			}

			@Override
			public void onFailedToReceiveAd() {
				events.add("failed");
			}

			@Override
			public void onShowAd() {
				events.add("shown");
			}

			@Override
			public void onClick() {
				events.add("click");
			}

			@Override
			public void onAdDismiss() {
				events.add("dismissed");
			}
		};
	}
}
