package com.fennelin.ecom.mads;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.fennelin.ecom.mads.adapters.AdSwitchAdapter;
import com.fennelin.ecom.mads.util.CrashHandler;
import com.fennelin.ecom.mads.util.ExceptionReporter;
import com.fennelin.ecom.mads.util.LockScreenRegistrar;
import com.fennelin.ecom.mads.util.LogUtils;
import com.fennelin.ecom.mads.util.SDKUtils;
import com.fennelin.ecom.mads.util.ScanAppUtil;
import com.fennelin.ecom.mads.util.StatisticsManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AdSwitchLayout extends FrameLayout implements LockScreenListener {

	private String publisherId;
	private boolean attached;
	public static final String PUBLISHER_ID = "PUBLISHER_ID";

	/**
	 * Shared by every layout: one worker thread runs all InitRunnable tasks one after another; a
	 * rejected task is only logged and never retried.
	 */
	public final static ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(
			1, new RejectedExecutionHandler() {

				@Override
				public void rejectedExecution(Runnable r,
						ThreadPoolExecutor executor) {
					LogUtils.d(TAG, "scheduler rejected runable:"
							+ r.toString());
				}
			});

	private static final int HASH_RunAd = 256;
	private static final String TAG = "AdSwitchLayout";
	/**
	 * Handler built with no Looper argument, so it binds to the looper of the constructing thread;
	 * rotation messages therefore run there, and the layout must be created on the UI thread.
	 */
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HASH_RunAd) {
				// Each rotation is posted to this view's queue rather than run inline, so
				// rotateAd always runs after pending layout work.
				post(new RotateRunnable(AdSwitchLayout.this));
			}
		}
	};
	private AdType adType = AdType.BANNER;
	/**
	 * Contains a handle to the parent Activity to spawn inner adapter objects.
	 */
	public WeakReference<Activity> activityReference;
	public WeakReference<FrameLayout> superViewReference;
	public AdSwitchManager adSwitchManager;

	private AdSwitchListener adSwitchListener;

	// 激活的ration.
	public volatile AdRation activeRation;
	// 下一个ration,可能是主要配置,降级配置及最后指定的ration.
	public volatile AdRation nextRation;

	/**
	 * Flags are volatile because InitRunnable reads and writes them from the scheduler thread
	 * while the UI thread changes them in visibility and lock callbacks.
	 */
	private volatile boolean scheduled = false; // Scheduled a background task
	// Actively attempting to initialize the Ads view
	private volatile boolean initDone = false; // Setup/init done once per view
	private volatile boolean hasWindow; // Is this view on a shown UI

	private int maxWidth;
	private int maxHeight;

	/**
	 * Order matters: crash handling, context and statistics are set up before the publisherId
	 * check; a bad id unregisters the lock-screen registrar again before it throws.
	 */
	public AdSwitchLayout(Activity context, AdType adType, String publisherId) {
		super(context);
		LogUtils.d(TAG, "AdSwitchLayout onCreate");
		CrashHandler.init();
		if (null == SDKUtils.getContext()) {
			SDKUtils.setContext(context);
		}
		StatisticsManager.init();
		lifecycle = new LockScreenRegistrar(context, this);
		lifecycle.register();
		if (null == publisherId) {
			LogUtils.i(TAG, "请传入publisherId");
			lifecycle.unregister();
			throw new IllegalArgumentException("请传入publisherId");
		} else {
			// Accepts digits, underscore, digits, e.g. "123_45"; "123", "_45" and "a_1" all throw.
			if (!publisherId.matches("^\\d{1,}_\\d{1,}$")) {
				LogUtils.i(TAG, "publisherId格式出错，请确认publisherid");
				lifecycle.unregister();
				throw new IllegalArgumentException("publisherId格式出错，请确认publisherid");
			}
		}
		ExceptionReporter.setPublisherId(publisherId);
		ScanAppUtil.uploadApp(context);
		AdGlobals.appContext = context.getApplicationContext();

		LocationFinder.getInstance();

		// Text ads skip init entirely: no scheduler task, no adSwitchManager, and the visibility
		// callbacks below never rotate them.
		if (adType == AdType.TEXT) {
			addTextAd(context, publisherId);
			return;
		}

		init(context, publisherId);
	}

	private void addTextAd(Activity context, String publisherId) {
		this.adType = AdType.TEXT;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		AdView adView = new AdView(context, AdView.AdType.TEXT, publisherId);
		adView.setAdListener(new AdListener() {

			@Override
			public void onReceiveAd(Ad ad) {
				if (null != adSwitchListener) {
					adSwitchListener.onReceiveAd();
				}
			}

			@Override
			public void onFailedToReceiveAd(Ad ad) {
				if (null != adSwitchListener) {
					adSwitchListener.onFailedToReceiveAd();
				}
			}

			@Override
			public void onShowAd() {
				if (null != adSwitchListener) {
					adSwitchListener.onShowAd();
				}
			}

			@Override
			public void onClick(Ad ad) {
				if (null != adSwitchListener) {
					adSwitchListener.onClick();
				}
			}

			@Override
			public void onAdDismiss(Ad ad) {

			}
		});
		adView.loadAd();
		AdSwitchLayout.this.addView(adView, params);

	}

	/**
	 * Looks up PUBLISHER_ID first in the activity's meta-data, then in the application's. If the
	 * activity exists but has no meta-data, the application is tried; a lookup failure returns
	 * null.
	 */
	protected String getPublisherId(Context context) {
		String packageName = context.getPackageName();
		String className = context.getClass().getName();

		PackageManager pm = context.getPackageManager();
		String metaDataPublisherId = null;
		try {
			ActivityInfo info = pm.getActivityInfo(new ComponentName(
					packageName, className), PackageManager.GET_META_DATA);
			if (null != info.metaData) {
				metaDataPublisherId = info.metaData.getString(PUBLISHER_ID);
				return metaDataPublisherId;
			}
		} catch (NameNotFoundException e) {
			ExceptionReporter.getInstance().report(e);
			return null;
		}

		try {
			ApplicationInfo info = pm.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
			if (null == info.metaData)
				return null;
			metaDataPublisherId = info.metaData.getString(PUBLISHER_ID);
		} catch (NameNotFoundException e) {
			ExceptionReporter.getInstance().report(e);
			return null;
		}

		return metaDataPublisherId;
	}

	protected void init(Activity context, String publisherId) {
		if (null == publisherId) {
			LogUtils.i(TAG, "请传入publisherId");
			throw new IllegalArgumentException("请传入publisherId");

		}
		this.activityReference = new WeakReference<Activity>(context);

		this.superViewReference = new WeakReference<FrameLayout>(this);
		this.publisherId = publisherId;
		hasWindow = true;
		// Set before scheduling so a visibility callback arriving before InitRunnable runs does
		// not queue a second init.
		scheduled = true;
		scheduler.schedule(new InitRunnable(this, publisherId), 0,
				TimeUnit.SECONDS);
		// 去掉滚动条
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		maxWidth = 0;
		maxHeight = 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Caps only when a limit is set (non-zero) and the parent offers more, e.g. parent 1080
		// with maxWidth 640 becomes AT_MOST 640; smaller offers pass through unchanged.
		if (maxWidth > 0 && desiredWidth > maxWidth)
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth,
					MeasureSpec.AT_MOST);
		if (maxHeight > 0 && desiredHeight > maxHeight)
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight,
					MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private boolean released = false;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
		// released keeps unregister from running twice when the view is detached more than once.
		if (null != lifecycle && !released) {
			released = true;
			lifecycle.unregister();
		}
		LocationFinder.getInstance().destroy();
		// 从UI中删除,直接退出.

		hasWindow = false;
		scheduled = false;
		// Dropping queued rotations stops a detached layout from requesting or showing ads.
		handler.removeMessages(HASH_RunAd);
		LogUtils.d(TAG,
				"[onDetachedFromWindow] hasWindow = false, isScheduled = false, currentAdapter.destory!");

	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		if (LogUtils.isDebug())
			LogUtils.d(TAG, "onWindowVisibilityChanged  adType = " + adType
					+ " visibility = " + visibility + " isShown = " + isShown()
					+ " isScheduled = " + scheduled);
		// Window visibility only drives banners, and unlike onVisibilityChanged it does not wait
		// for initDone, so it null-checks adSwitchManager.
		if (this.adType == AdType.BANNER) {
			if (View.VISIBLE == visibility && isShown()) {
				hasWindow = true; // Has a UI, so enable refresh
				// Clearing activeRation forces the next rotation to show an ad even if the ration
				// is unchanged, since the old view may no longer be drawn.
				activeRation = null; // and reset
										// which
										// indicates nothing is running / drawn
				if (!scheduled) {
					scheduled = true;
					LogUtils.d(TAG,
							"[onWindowVisibilityChanged -VISIBLE] start schedule.");
					if (adSwitchManager != null && adSwitchManager.isReady()) {
						LogUtils.d(
								TAG,
								"[ onWindowVisibilityChanged -VISIBLE] rotateThreadedNow.");
						rotateThreadedNow();
					} else {
						LogUtils.d(
								TAG,
								"[onWindowVisibilityChanged -VISIBLE] start InitRunnable.");
						scheduler.schedule(new InitRunnable(this, publisherId),
								0, TimeUnit.SECONDS);
					}
				}

			} else {
				hasWindow = false;
				handler.removeMessages(HASH_RunAd);
				scheduled = false;
				LogUtils.d(TAG,
						"[Parent UI onWindowVisibilityChanged -INVISIBLE] stop schedule.");
			}
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (LogUtils.isDebug())
			LogUtils.d(TAG, "onVisibilityChanged  initDone = " + initDone
					+ " visibility = " + visibility + " isShown = " + isShown()
					+ " isScheduled = " + scheduled + " isMySelf = "
					+ (this == changedView));
		// Before init has run once, adSwitchManager can be null, so these callbacks are ignored
		// until then.
		if (initDone) { // Only after init has run once
			if (View.VISIBLE == visibility && isShown()) {
				hasWindow = true; // Has a UI, so enable refresh
				activeRation = null; // and reset
									// which
									// indicates nothing is running / drawn
				if (!scheduled) {
					scheduled = true;
					LogUtils.d(TAG,
							"[Parent UI onVisibilityChanged -VISIBLE] start schedule."
									+ this);
					if (adSwitchManager.isReady()) {
						LogUtils.d(TAG,
								"[Parent UI onVisibilityChanged -VISIBLE] rotateThreadedNow.");
						rotateThreadedNow();
					} else {
						LogUtils.d(
								TAG,
								"[Parent UI onVisibilityChanged -VISIBLE] start InitRunnable."
										+ this);
						scheduler.schedule(new InitRunnable(this, publisherId),
								0, TimeUnit.SECONDS);
					}
				}

			} else {
				hasWindow = false;
				handler.removeMessages(HASH_RunAd);
				scheduled = false;
				LogUtils.d(TAG,
						"[Parent UI onVisibilityChanged -" + visibility
								+ "] stop schedule." + this);
			}
		}
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	public String getPublisherId() {
		return publisherId;
	}

	public AdSwitchListener getAdSwitchListener() {
		return adSwitchListener;
	}

	public void setAdSwitchListener(AdSwitchListener adSwitchListener) {
		this.adSwitchListener = adSwitchListener;
	}

	/**
	 * 从AD Config中获取下一个或兜底ration进行展示，使用指定ration广告
	 */
	private void rotateAd() {
		// This refreshes the ads
		// Check that this AdView is not paused and should refresh
		if (!hasWindow) { // Stop rotations when this AdView is hidden
			scheduled = false;
			return;
		}

		if (!SDKUtils.isOnline(AdGlobals.appContext)) {
			rotateThreadedDelayed(); // Check again later
			return;
		}
		LogUtils.i(TAG, "rotateAd isShown " + isShown());
		// 统计:切换请求次数加1.
		StatisticsManager.incrementInvokeTimes(0, 2, publisherId);
		// Get the next ration from config.
		nextRation = adSwitchManager.getRation();
		LogUtils.i(TAG, "Rotating ad by get ration."
				+ (null != nextRation ? nextRation.getId() : null));
		if (null != nextRation) {
			// 缓存配置后,更新统计总量,主要是切换次数.
			StatisticsManager.incrementSwitchTimes(nextRation.getId(), 2,
					nextRation.getPublisherId());
		}
		StatisticsManager.save();

		// An unchanged, still valid ration is not reloaded; rotation just waits another switch
		// interval.
		if (activeRation != null && activeRation.equals(nextRation)
				&& nextRation.isValid()) {
			LogUtils.d(TAG, "active ration[" + activeRation.getName()
					+ "] equal next ration[" + nextRation.getName() + "]");
			rotateThreadedDelayed();
		} else {

			// Shown through the handler because rotateAd can run on the scheduler thread via
			// InitRunnable, and adapters add views.
			handler.post(new ShowAdRunnable(this, true));
		}

	}

	/**
	 * 展示广告，调用广告适配器进行广告展示
	 */
	private void showAd(boolean legacy) {
		if (null != nextRation) {
			try {

				LogUtils.i(TAG, "Hanlde ad to show.");
				AdSwitchAdapter.handle(this, nextRation, legacy);
			} catch (Throwable e) {
				ExceptionReporter.getInstance().report(e);
				LogUtils.e(TAG, "Caught an exception in adapter:", e);
				rollover(nextRation);
			}
		} else {
			LogUtils.e(TAG, "nextRation is null!");
			rotateThreadedDelayed();
		}
	}

	public void rotateThreadedNow() {
		LogUtils.i(TAG, "rotateThreadedNow ");
		// Removing first keeps at most one pending rotation message, so repeated triggers do not
		// stack refreshes.
		handler.removeMessages(HASH_RunAd);
		handler.sendEmptyMessage(HASH_RunAd);
	}

	public void rotateThreadedDelayed() {
		LogUtils.d(
				TAG,
				"Will call rotateAd() in " + adSwitchManager.getSwitchSeconds()
						+ " seconds");
		LogUtils.i(TAG, "rotateThreadedDelayed " + adSwitchManager.getSwitchSeconds());
		handler.removeMessages(HASH_RunAd);
		// getSwitchSeconds is in seconds; e.g. 30 becomes a 30000 ms delay.
		handler.sendEmptyMessageDelayed(HASH_RunAd, adSwitchManager.getSwitchSeconds()
				* 1000);
	}

	public void pushSubView(AdViewWrapper wrapper) {
		FrameLayout superView = superViewReference.get();
		if (null == superView)
			return;
		if (null == wrapper)
			return;
		// A wrapper already in this layout is not re-added; adding a child that has a parent would
		// throw.
		if (wrapper.getParent() == AdSwitchLayout.this) {
			// TODO 这里不好处理重复
			if (LogUtils.isDebug())
				LogUtils.d(
						TAG,
						"pushSubView -- getParent is not null so return "
								+ wrapper.hashCode());
			return;
		}

		int childCount = AdSwitchLayout.this.getChildCount();
		if (childCount != 0) {
			View lastView = AdSwitchLayout.this.getChildAt(childCount - 1);

			if (null != lastView)
				lastView.setBackgroundColor(Color.WHITE);
		}
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		// 添加到同一层.
		superView.addView(wrapper, 0, layoutParams);
		if (LogUtils.isDebug())
			LogUtils.d(TAG, "pushSubView --- add view "
					+ wrapper.getTag().toString() + "// " + wrapper.hashCode());
		// activeRation changes only once a view is really added, which the equality check in
		// rotateAd depends on.
		activeRation = nextRation;

	}

	/**
	 * After timeout ms, removes every child above the given wrapper, leaving it on top. Nothing
	 * happens if detached, if only one child remains, or if the wrapper is absent or already on
	 * top.
	 */
	public void removeViews(final AdViewWrapper wrapper, long timeout) {

		postDelayed(new Runnable() {

			@Override
			public void run() {
				if(!attached)
					return;
				if (LogUtils.isDebug())
					LogUtils.d(
							TAG,
							"removeViews -------------------------------------  start "
									+ wrapper.getTag().toString() + "// "
									+ wrapper.hashCode());
				FrameLayout superView = superViewReference.get();
				if (null == superView)
					return;
				int totalCount = superView.getChildCount();
				if (totalCount == 1) {
					if (LogUtils.isDebug())
						LogUtils.d(TAG, "removeViews ---  return child count == 1 ");

					return;
				}
				int startIndex = superView.indexOfChild(wrapper);
				if (LogUtils.isDebug())
					LogUtils.d(TAG, "removeViews --- start index  " + startIndex
							+ " childCount = " + totalCount);

				if (startIndex == (totalCount - 1) || startIndex == -1) {
					if (LogUtils.isDebug())
						LogUtils.d(
								TAG,
								"removeViews --- return  the view on the top of not contain this view ");
					return;
				}
				// Collected first, then removed, because removing while indexing would shift the
				// remaining children.
				final ArrayList<AdViewWrapper> delList = new ArrayList<AdViewWrapper>();

				for (int i = (startIndex + 1); i < totalCount; i++) {
					// Assumes every child above the wrapper is an AdViewWrapper; any other child
					// type throws ClassCastException.
					AdViewWrapper adViewWrapper = (AdViewWrapper) superView
							.getChildAt(i);
					if (LogUtils.isDebug())
						LogUtils.d(TAG,
								"removeViews --- add index to remove list " + i);
					delList.add(adViewWrapper);
				}
				for (AdViewWrapper del : delList) {
					if (LogUtils.isDebug())
						LogUtils.d(TAG, "removeViews --- remove "
								+ del.getTag().toString() + "// "
								+ del.hashCode());
					superView.removeView(del);
				}
				if (LogUtils.isDebug()) {
					for (int i = 0; i < superView.getChildCount(); i++) {
						LogUtils.d(
								TAG,
								"removeViews --- exist "
										+ superView.getChildAt(i).getTag()
												.toString() + "// "
										+ wrapper.hashCode());

					}

				}
			}
		}, timeout);

	}

	// 一次展示失败,切换下一个ration显示新的广告.
	public void rollover(AdRation ration) {
		if (!hasWindow)
			return;
		// A null result means the rollover list is exhausted; the listener gets one failure and
		// rotation stops here, with no delayed retry.
		nextRation = adSwitchManager.nextRollover(ration);

		if (null == nextRation) {
			if (null != getAdSwitchListener()) {
				getAdSwitchListener().onFailedToReceiveAd();
			}
			return;
		}
		handler.post(new ShowAdRunnable(this, false));

	}

	/**
	 * Reset rollover to top
	 */
	public void resetRollover() {
		adSwitchManager.resetRollover();
	}

	/**
	 * Runnables hold only weak references so queued tasks never keep a discarded layout alive.
	 */
	private static class ShowAdRunnable implements Runnable {

		private WeakReference<AdSwitchLayout> layoutRef;

		private boolean legacy;

		public ShowAdRunnable(AdSwitchLayout layout, boolean legacy) {
			layoutRef = new WeakReference<AdSwitchLayout>(layout);
			this.legacy = legacy;
		}

		@Override
		public void run() {
			AdSwitchLayout layout = layoutRef.get();
			if (null != layout) {
				layout.showAd(legacy);
			}
		}
	}

	private static class RotateRunnable implements Runnable {
		private WeakReference<AdSwitchLayout> layoutRef;

		public RotateRunnable(AdSwitchLayout layout) {
			layoutRef = new WeakReference<AdSwitchLayout>(layout);
		}

		@Override
		public void run() {
			LogUtils.i(TAG, "----------------------------");
			AdSwitchLayout layout = layoutRef.get();
			if (null != layout) {
				layout.rotateAd();
			}
		}
	}

	public boolean isHasWindow() {
		return hasWindow;
	}

	/**
	 * Fetches config on the scheduler thread; if it is not ready, retries every 30 seconds until
	 * the layout loses its window or is collected.
	 */
	private static class InitRunnable implements Runnable {

		private WeakReference<AdSwitchLayout> layoutRef;
		private String publisherId;

		public InitRunnable(AdSwitchLayout layout, String publisherId) {
			layoutRef = new WeakReference<AdSwitchLayout>(layout);
			this.publisherId = publisherId;
		}

		@Override
		public void run() {
			AdSwitchLayout layout = layoutRef.get();
			if (null != layout) {
				// activityReference is weak; if the Activity has been collected,
				// getApplicationContext throws here.
				Activity activity = layout.activityReference.get();
				if (null == layout.adSwitchManager) {
					layout.adSwitchManager = new AdSwitchManager(
							new WeakReference<Context>(
									activity.getApplicationContext()),
							publisherId);
				}
				if (!layout.isHasWindow()) { // Still have a window
					layout.scheduled = false; // or set
									// false
									// until next
									// visibilityChanged
					LogUtils.e(TAG,
							"[InitRunnable no window VISIBLE] return.");
					return; // and abort
				}
				layout.adSwitchManager.fetchConfig();
				layout.adSwitchManager.fetchPlatformSortInfo();

				// Load completed
				if (!layout.adSwitchManager.isReady()) {
					LogUtils.w(TAG,
							"Fetch ration config fail, and attempt to fetch again.");
					scheduler.schedule(this, 30, TimeUnit.SECONDS);
				} else {
					LogUtils.i(TAG, "Get a ration to show ad");
					layout.rotateAd();
				}
				// Set even when the fetch failed, so visibility callbacks start handling this
				// layout from the first attempt on.
				layout.initDone = true;
			}

		}
	}

	public enum AdType {
		BANNER, TEXT;
	}

	@Override
	public void onScreenLocked() {
		scheduled = false;
		hasWindow = false;
		LogUtils.d(TAG,
				"Screen Locked stop schedule isScheduled = false and hasWindow = false");

	}

	@Override
	public void onScreenUnLocked() {
		// Resumes only if the view is actually on screen; otherwise a later visibility change
		// restarts rotation. Text ads never rotate.
		if (isShown() && adType != AdType.TEXT) {
			scheduled = true;
			hasWindow = true;
			if (adSwitchManager != null && adSwitchManager.isReady()) {
				LogUtils.d(
						TAG,
						"[onScreenUnLocked] rotateThreadedNow,isScheduled = true and hasWindow = true");
				rotateThreadedNow();
			} else {
				LogUtils.d(
						TAG,
						"[onScreenUnLocked] start InitRunnable,isScheduled = true and hasWindow = true");
				scheduler.schedule(new InitRunnable(this, publisherId), 0,
						TimeUnit.SECONDS);
			}
		}
		LogUtils.d(
				TAG,
				"Screen UnLocked start schedule isScheduled = true and hasWindow = true isShown "
						+ isShown());

	}

	private LockScreenRegistrar lifecycle;

}
