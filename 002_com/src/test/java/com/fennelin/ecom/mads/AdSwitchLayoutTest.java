package com.fennelin.ecom.mads;

import static com.fennelin.ecom.mads.StandIn.requests;
import static com.fennelin.ecom.mads.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdSwitchLayoutTest {

	private Activity activity;
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		StandIn.server();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void bannerShowsTheChosenNetworkAndRollsOverToTheNext() throws Exception {
		int since = StandIn.server().requests().size();
		AdSwitchLayout layout = new AdSwitchLayout(activity, AdSwitchLayout.AdType.BANNER, "200_1");
		layout.setAdSwitchListener(recorder());
		activity.setContentView(layout);

		// eCPM order Baidu, GDT, own: the first two have no secret, so the own ad is fetched
		waitFor(() -> events.contains("received"));
		assertEquals(1, requests(since, "/adloopconfig?publisher=200_1").size());
		assertEquals(1, requests(since, "/ad?", "sty=2", "muid=200", "mmid=1", "ecpm=").size());
		waitFor(() -> !requests(since, "/ad?", "sty=2", "muid=200", "mmid=1", "cfgv=8").isEmpty());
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
