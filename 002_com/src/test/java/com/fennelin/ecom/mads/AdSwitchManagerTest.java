package com.fennelin.ecom.mads;

import static com.fennelin.ecom.mads.StandIn.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fennelin.ecom.mads.util.SDKUtils;
import com.fennelin.ecom.mads.util.StatisticsManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdSwitchManagerTest {

	private Context context;
	private int since;

	@Before
	public void setUp() throws Exception {
		since = StandIn.server().requests().size();
		context = RuntimeEnvironment.getApplication();
		SDKUtils.setContext(context);
	}

	private AdSwitchManager fetched(String publisherId) {
		AdSwitchManager manager = new AdSwitchManager(new WeakReference<Context>(context), publisherId);
		manager.fetchConfig();
		return manager;
	}

	@Test
	public void rationsAreChosenByWeightAndRollOverInWeightOrder() {
		// own 60, Baidu 25, GDT 15
		AdSwitchManager manager = fetched("123_45");
		assertTrue(manager.isReady());
		assertEquals(20, manager.getSwitchSeconds());
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		for (int i = 0; i < 4000; i++) {
			counts.merge(manager.getRation().getId(), 1, Integer::sum);
		}
		assertEquals(2400, counts.get(1), 200);
		assertEquals(1000, counts.get(2), 200);
		assertEquals(600, counts.get(4), 200);

		AdRation own = manager.getRation();
		while (own.getId() != 1) {
			own = manager.getRation();
		}
		AdRation baidu = manager.nextRollover(own);
		assertEquals(2, baidu.getId());
		assertEquals(4, manager.nextRollover(baidu).getId());
		assertNull(manager.nextRollover(manager.nextRollover(baidu)));
		manager.resetRollover();
		assertEquals(2, manager.nextRollover(own).getId());
	}

	@Test
	public void theEcpmOrderReordersTheRationsAndLeadsInEcpmMode() {
		AdSwitchManager weighted = fetched("123_45");
		weighted.fetchPlatformSortInfo();
		weighted.resetRollover();
		AdRation own = weighted.nextRollover(new AdRation());
		assertEquals(1, own.getId());
		assertEquals("77", own.getAdId());
		// ecpm "1;4;2" puts GDT before Baidu, unlike their weights
		assertEquals(4, weighted.nextRollover(own).getId());

		AdSwitchManager ecpm = fetched("200_2");
		assertEquals(2, ecpm.nextRollover(new AdRation()).getId());
		ecpm.fetchPlatformSortInfo();
		assertEquals(4, ecpm.getRation().getId());
	}

	@Test
	public void theConfigIsFetchedAgainOnlyOnceItExpires() {
		fetched("123_45");
		fetched("123_45");
		assertEquals(1, requests(since, "/adloopconfig?publisher=123_45").size());

		context.getSharedPreferences("123_45", Context.MODE_PRIVATE).edit()
				.putLong("timestamp", System.currentTimeMillis() - 31 * 60 * 1000L).commit();
		assertTrue(fetched("123_45").isReady());
		assertEquals(2, requests(since, "/adloopconfig?publisher=123_45").size());
	}

	@Test
	public void statisticsAreSavedLoadedBackAndUploaded() throws Exception {
		StatisticsManager.incrementClickTimes(9, 2, "300_9");
		StatisticsManager.incrementShowTimes(9, 2, "300_9");
		StatisticsManager.save();
		File saved = new File(context.getDir("st", Context.MODE_PRIVATE), "st.data");
		String line = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		assertTrue(line, line.contains("{\"id\":9,\"t\":2,\"publisher\":\"300_9\",\"it\":0,\"st\":0,\"sht\":1,\"ft\":0,\"ct\":1}"));

		Method clearAll = StatisticsManager.class.getDeclaredMethod("clearAll");
		Method load = StatisticsManager.class.getDeclaredMethod("load");
		Method upload = StatisticsManager.class.getDeclaredMethod("upload");
		clearAll.setAccessible(true);
		load.setAccessible(true);
		upload.setAccessible(true);
		clearAll.invoke(null);
		load.invoke(null);
		StatisticsManager.incrementClickTimes(9, 2, "300_9");
		assertTrue((Boolean) upload.invoke(null));
		String posted = requests(since, "POST adm.stats.example /st").get(0);
		assertTrue(posted, posted.contains("{\"id\":9,\"t\":2,\"publisher\":\"300_9\",\"it\":0,\"st\":0,\"sht\":1,\"ft\":0,\"ct\":2}"));
	}
}
