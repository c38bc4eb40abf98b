package com.galribex;

import static com.fennelin.ecom.mads.StandIn.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.fennelin.ecom.mads.AdSwitchLayout;
import com.fennelin.ecom.mads.SdkInfo;
import com.fennelin.ecom.mads.StandIn;
import com.galribex.a.b.d;
import com.galribex.screen.interstitial.AdInstlManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The two plug-in adapters as the mediation SDK's stand-in loads and calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class FennelinAdaptersTest {

	private Activity activity;
	private a_2 registry;

	@Before
	public void setUp() throws Exception {
		StandIn.server();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		registry = new a_2();
		registry.load("com.galribex.adapters.FennelinAdapter");
		registry.load("com.galribex.screen.interstitial.adapters.FennelinAdapter");
		StandIn.forget(SdkInfo.class, "instance");
	}

	@Test
	public void bannerAdapterReportsSuccessImpressionDisplayClickAndFailure() throws Exception {
		assertEquals(com.galribex.adapters.FennelinAdapter.class, registry.bannerAdapter(66));
		AdViewStream stream = new AdViewStream(activity, registry, Collections.singletonList(new d(66, "200_2")));
		activity.setContentView(stream);
		stream.start();
		AdSwitchLayout layout = (AdSwitchLayout) stream.getChildAt(0);
		assertEquals("200_2", layout.getPublisherId());
		waitFor(() -> stream.displays > 0);
		assertEquals(1, stream.successes);
		assertEquals(1, stream.impressions);
		assertEquals(1, stream.rotations);

		View gdt = ((android.view.ViewGroup) layout.getChildAt(0)).getChildAt(0);
		gdt.performClick();
		assertEquals(1, stream.clicks);

		AdViewStream failing = new AdViewStream(activity, registry, Collections.singletonList(new d(66, "200_5")));
		activity.setContentView(failing);
		failing.start();
		waitFor(() -> failing.failures > 0);
		assertEquals(0, failing.successes);
	}

	@Test
	public void interstitialAdapterShowsOnceBothTheAdAndTheShowRequestHaveCome() throws Exception {
		assertEquals(com.galribex.screen.interstitial.adapters.FennelinAdapter.class, registry.instlAdapter(33));
		List<d> rations = Arrays.asList(new d(33, "200_2"));

		// the ad first, then the show request
		AdInstlManager manager = new AdInstlManager(activity, registry, rations);
		manager.requestAd();
		waitFor(() -> manager.received > 0);
		assertEquals(0, manager.impressions);
		manager.showInstl(activity);
		assertEquals(1, manager.impressions);
		popupText().performClick();
		assertEquals(1, manager.clicks);
		waitFor(() -> ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews().size() == 1);

		// the show request first, then the ad
		AdInstlManager early = new AdInstlManager(activity, registry, rations);
		early.requestAd();
		early.showInstl(activity);
		assertEquals(0, early.impressions);
		waitFor(() -> early.impressions > 0);
		assertEquals(1, early.received);
	}

	@Test
	public void interstitialFailureAsksForTheNextPriority() throws Exception {
		AdInstlManager manager = new AdInstlManager(activity, registry, Arrays.asList(new d(33, "200_5")));
		manager.requestAd();
		waitFor(() -> manager.failures > 0);
		assertEquals(0, manager.received);
	}

	private TextView popupText() {
		List<View> roots = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		return StandIn.find(roots.get(roots.size() - 1), TextView.class);
	}
}
