package com.fennelin.ecom.mads;

import static com.fennelin.ecom.mads.StandIn.forget;
import static com.fennelin.ecom.mads.StandIn.requests;
import static com.fennelin.ecom.mads.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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
		forget(SdkInfo.class, "instance");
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
	public void aPublisherWithoutConfigHearsOneFailure() throws Exception {
		InterstitialAdSwitch ad = new InterstitialAdSwitch(activity, InterstitialAd.AdSize.SIZE_300x250, "999_9");
		ad.setInterstitialAdSwitchListener(recorder());
		ad.loadAd();
		waitFor(() -> events.contains("failed"));
		assertEquals(Collections.singletonList("failed"), events);
		assertEquals(1, requests(since, "GET adm.adconfig.example /adloopconfig?publisher=999_9").size());
	}

	@Test
	public void sdkInfoParsesTheRationsChoosesByWeightAndFollowsTheEcpmOrder() throws Exception {
		SdkInfo weighted = SdkInfo.getInstance(activity, "123_45");
		weighted.fetchConfig();
		assertTrue(weighted.isReady());
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		Map<Integer, RandomInterstitialAdBean> rations = new HashMap<Integer, RandomInterstitialAdBean>();
		for (int i = 0; i < 4000; i++) {
			RandomInterstitialAdBean ration = weighted.selectRation();
			counts.merge(ration.getId(), 1, Integer::sum);
			rations.put(ration.getId(), ration);
		}
		assertEquals(2400, counts.get(1), 200);
		assertEquals(1000, counts.get(2), 200);
		assertEquals(600, counts.get(4), 200);
		assertEquals("123_45", rations.get(1).getKey());
		assertEquals("baidu-app", rations.get(2).getKey());
		assertEquals("baidu-secret", rations.get(2).getLandingPage());
		assertEquals("gdt-pos", rations.get(4).getImageUrl());
		assertEquals(25, rations.get(2).getAdStyle());

		forget(SdkInfo.class, "instance");
		SdkInfo ecpm = SdkInfo.getInstance(activity, "200_2");
		ecpm.fetchConfig();
		ecpm.sortRationsByEcpm();
		for (int i = 0; i < 20; i++) {
			assertEquals(4, ecpm.selectRation().getId());
		}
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
