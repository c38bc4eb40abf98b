package com.fennelin.ecom.mads;

import static com.fennelin.ecom.mads.StandIn.find;
import static com.fennelin.ecom.mads.StandIn.forget;
import static com.fennelin.ecom.mads.StandIn.requests;
import static com.fennelin.ecom.mads.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.fennelin.ecom.mads.download.Apk;
import com.fennelin.ecom.mads.download.DownloadQueue;
import com.fennelin.ecom.mads.download.DownloadReport;
import com.fennelin.ecom.mads.download.DownloadTask;
import com.fennelin.ecom.mads.download.DownloadWorker;
import com.fennelin.ecom.mads.service.DownloadService;
import com.fennelin.ecom.mads.util.ExternalDirUtil;
import com.fennelin.ecom.mads.util.SDKUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdClickTest {

	private Activity activity;
	private Application application;
	private int since;

	@Before
	public void setUp() throws Exception {
		since = StandIn.server().requests().size();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		application = RuntimeEnvironment.getApplication();
		forget(DownloadQueue.class, "instance");
		forget(AdGlobals.class, "receiver");
		AdGlobals.appContext = application;
		SDKUtils.setContext(application);
	}

	/**
	 * Loads a text ad from the stand-in and clicks its link with the given label.
	 */
	private WebView click(String label) throws Exception {
		AdView adView = new AdView(activity, AdView.AdType.TEXT, "123_45");
		activity.setContentView(adView);
		adView.stopLoading();
		adView.loadAd();
		ShadowWebView web = shadowOf(adView.webView);
		waitFor(() -> null != web.getLastLoadDataWithBaseURL());
		Matcher link = Pattern.compile("href=\"([^\"]+)\">" + label + "<").matcher(web.getLastLoadDataWithBaseURL().data);
		assertTrue(link.find());
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(adView.webView, link.group(1)));
		return adView.webView;
	}

	@Test
	public void aLinkOpensTheInAppBrowserWhoseButtonsWorkOrTheSystemBrowser() throws Exception {
		WebView ad = click("open");
		waitFor(() -> !requests(since, "GET adm.adserver.example /click?", "&view=2&muid=123&mmid=45").isEmpty());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AdBrowserDialog);
		assertTrue(dialog.isShowing());
		View root = dialog.getWindow().getDecorView();
		WebView page = find(root, WebView.class);
		ShadowWebView browser = shadowOf(page);
		assertEquals("http://ads.example/landing", browser.getLastLoadedUrl());
		List<Button> buttons = new ArrayList<Button>();
		collect(root, buttons);
		Button back = buttons.get(0), forward = buttons.get(1), reload = buttons.get(2), stop = buttons.get(3);
		assertFalse(back.isEnabled());
		assertFalse(forward.isEnabled());

		// a link inside the page opens in the dialog; back is enabled once it has loaded (the
		// history entries stand for the renderer's)
		browser.pushEntryToHistory("http://ads.example/landing");
		assertTrue(browser.getWebViewClient().shouldOverrideUrlLoading(page, "http://ads.example/more"));
		assertEquals("http://ads.example/more", browser.getLastLoadedUrl());
		browser.pushEntryToHistory("http://ads.example/more");
		browser.getWebViewClient().onPageStarted(page, "http://ads.example/more", null);
		assertEquals(View.GONE, reload.getVisibility());
		assertEquals(View.VISIBLE, stop.getVisibility());
		browser.getWebViewClient().onPageFinished(page, "http://ads.example/more");
		assertEquals(View.VISIBLE, reload.getVisibility());
		assertTrue(back.isEnabled());
		back.performClick();
		assertEquals("http://ads.example/landing", page.getUrl());
		assertFalse(back.isEnabled());
		assertTrue(forward.isEnabled());

		// open outside hands the page to the system browser and closes the dialog
		buttons.get(4).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://ads.example/landing", view.getDataString());
		assertFalse(dialog.isShowing());

		// ot=2 goes straight to the system browser
		click("browser");
		view = shadowOf(application).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://ads.example/landing", view.getDataString());

		// a mail link is left to the page
		assertFalse(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "mailto:ads@example.com"));
	}

	private static void collect(View view, List<Button> buttons) {
		if (view instanceof Button) {
			buttons.add((Button) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), buttons);
			}
		}
	}

	@Test
	public void aDownloadLinkFetchesTheApkOnceWithNotificationsReportsAndAnInstallIntent() throws Exception {
		click("download");
		Intent start = shadowOf(application).getNextStartedService();
		assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
		Apk apk = (Apk) start.getSerializableExtra(DownloadService.EXTRA_APK);
		assertEquals("http://ads.example/app/demo.apk", apk.getRealUri());
		assertEquals("77", apk.getAdId());
		assertEquals("com.example.demo", apk.getPkgName());

		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start).create();
		service.startCommand(0, 1);
		service.startCommand(0, 2);
		File apkFile = new File(ExternalDirUtil.getDownloadDir(application.getPackageName()), "demo.apk");
		NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).size() > 0 && "下载完成 点击安装".equals(
				shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)));

		assertEquals(65859, apkFile.length());
		Intent install = shadowOf(application).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apkFile), install.getData());
		assertEquals(1, shadowOf(notifications).size());
		assertEquals(100, shadowOf(notifications).getAllNotifications().get(0).extras.getInt(Notification.EXTRA_PROGRESS));
		waitFor(() -> !requests(since, "POST adm.example /dadstat", "\"step\":3", "\"adid\":\"77\"").isEmpty());
		assertEquals(1, requests(since, "POST adm.example /dadstat", "\"step\":1", "\"adid\":\"77\"").size());
		assertEquals("com.example.demo&77", DownloadQueue.getInstance(application).findPendingUrl("com.example.demo"));
	}

	@Test
	public void aFailedDownloadReportsStepTwoWithAnErrorNotification() throws Exception {
		Intent start = new Intent(application, DownloadService.class).setAction(DownloadService.ACTION_ADD_TO_DOWNLOAD)
				.putExtra(DownloadService.EXTRA_APK, Apk.fromUri(Uri.parse("http://ads.example/app/missing.apk")));
		Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
		waitFor(() -> !requests(since, "POST adm.example /dadstat", "\"step\":2").isEmpty());
		NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).size() > 0);
		Notification failed = shadowOf(notifications).getAllNotifications().get(0);
		assertTrue(failed.extras.getString(Notification.EXTRA_TEXT).startsWith("下载失败"));
		assertFalse(new File(ExternalDirUtil.getDownloadDir(application.getPackageName()), "missing.apk").length() > 0);
	}

	@Test
	public void anInstalledPendingPackageIsReportedOnce() throws Exception {
		DownloadQueue.getInstance(application).addPendingUrl("com.example.demo&77");
		AdGlobals.ensureInitialized();
		application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
		application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.demo")));
		waitFor(() -> !requests(since, "POST adm.example /dadstat", "\"step\":4").isEmpty());
		List<String> installs = requests(since, "POST adm.example /dadstat", "\"step\":4");
		assertEquals(1, installs.size());
		assertTrue(installs.get(0), installs.get(0).contains("\"pkn\":\"com.example.demo\"") && installs.get(0).contains("\"adid\":\"77\""));
		assertNull(DownloadQueue.getInstance(application).findPendingUrl("com.example.demo"));
	}

	@Test
	public void aReportThatCannotBeSentIsKeptAndSentWithTheNext() throws Exception {
		StandIn.stop();
		DownloadReport.report(1, "81", "com.example.kept", null);
		File cache = new File(application.getFilesDir(), "es_download_st_cache");
		waitFor(() -> cache.length() > 0);
		since = StandIn.server().requests().size();
		DownloadReport.report(3, "82", "com.example.next", null);
		waitFor(() -> !cache.exists());
		String sent = requests(since, "POST adm.example /dadstat").get(0);
		assertTrue(sent, sent.contains("\"adid\":\"81\"") && sent.contains("\"adid\":\"82\""));
	}

	@Test
	public void apkUrisDownloadPathsAndPendingUrlsFollowTheirRules() throws Exception {
		Apk apk = Apk.fromUri(Uri.parse("http://ads.example/app/demo.apk?&fennelin_adId=7&fennelin_pkNname=p&fennelin_length=31"));
		assertEquals("http://ads.example/app/demo.apk", apk.getRealUri());
		assertEquals("demo.apk", apk.getName());
		Apk plain = Apk.fromUri(Uri.parse("http://ads.example/get?id=5"));
		assertEquals("http://ads.example/get?id=5", plain.getRealUri());
		assertEquals("get?id=5.apk", plain.getName());

		File dir = new File(application.getFilesDir(), "downloads");
		dir.mkdirs();
		apk.setName("../escaped.apk");
		try {
			DownloadWorker.download(new DownloadTask(apk, dir.getPath()));
			assertTrue("left the download dir", false);
		} catch (IOException expected) {
			assertTrue(expected.getMessage().startsWith("Invalid download file name"));
		}
		assertFalse(new File(application.getFilesDir(), "escaped.apk").exists());

		DownloadQueue queue = DownloadQueue.getInstance(application);
		queue.addPendingUrl("com.a&1");
		queue.addPendingUrl("com.ab&2");
		queue.addPendingUrl("com.nodelimiter");
		assertEquals("com.ab&2", queue.findPendingUrl("com.ab"));
		assertNull(queue.findPendingUrl("com.abc"));
		assertNull(queue.findPendingUrl("com.nodelimiter"));
		queue.removePendingUrl("com.a");
		assertNull(queue.findPendingUrl("com.a"));
		assertEquals("com.ab&2", queue.findPendingUrl("com.ab"));
	}
}
