/*
 * Shows pages in a ViewPager that advances on its own at a fixed interval, with a row of dots
 * drawn along the bottom edge marking the current page. The outer layout owns both child views. It
 * turns auto-scroll off or on from window visibility, focus, and screen lock and unlock callbacks,
 * and it always cancels a pending step before rescheduling. The inner pager treats the first and
 * last adapter pages as wrap-around extras: it starts at index 1, jumps back into the real range
 * without animation when idle, and gives the dots the page index minus one.
 */
package com.fennelin.ecom.mads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.fennelin.ecom.mads.util.LockScreenRegistrar;

import java.lang.reflect.Field;

/**
 * 自动轮播viewpager，包含indicator
 * 
 * 
 */
public class IndicatorAutoViewPager extends RelativeLayout implements LockScreenListener {
	/**
	 * Set by every constructor through initViews, so it is non-null once construction ends.
	 */
	private AutoScrollViewPager	viewPager;
	/**
	 * Null until setAdapter runs; onAttachedToWindow checks it before adding it back.
	 */
	private CircleFlowIndicator	indicator;
	/**
	 * Registered on attach and unregistered on detach; it delivers onScreenLocked and
	 * onScreenUnLocked to this layout.
	 */
	private LockScreenRegistrar	lockMonitor;

	public IndicatorAutoViewPager(Context context) {
		super(context);
		this.initViews(context);
	}

	public IndicatorAutoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initViews(context);
	}

	public IndicatorAutoViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initViews(context);
	}

	public void setAutoLoop(boolean loop) {
		if (this.viewPager != null) {
			this.viewPager.setAutoLoop(loop);
		}
	}
	
	/**
	 * Takes seconds. The pager stores milliseconds in a static field, so the value applies to
	 * every pager in the process, starting with the next scheduled step.
	 */
	public void setSwitchInterval(int time) {
	    this.viewPager.setSwitchInterval(time);
	}

	private void initViews(Context context) {
		this.lockMonitor = new LockScreenRegistrar(context, this);

		this.viewPager = new AutoScrollViewPager(context);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.addView(this.viewPager, params);
	}

	public void setAdapter(PagerAdapter adapter) {
		this.viewPager.setAdapter(adapter);
		// Starts the first countdown now, but scheduling only happens if the pager is shown and
		// the adapter has more than one page.
		updateAutoScroll(true);
		// Keeps every page within the offscreen limit, so no page view is destroyed while paging
		// or wrapping.
		this.viewPager.setOffscreenPageLimit(adapter.getCount());

		// A 20-pixel strip pinned to the bottom; onDraw derives the dot radius from this height.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 20);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.indicator = new CircleFlowIndicator(this.getContext());
		// With more than one page the two end pages are extras, so 5 adapter pages give 3 dots; a
		// single page gives 1 dot, which onDraw skips.
		this.indicator.setCount(adapter.getCount() > 1 ? adapter.getCount() - 2 : adapter.getCount());
		// Dot 0 matches the pager's starting index 1, since dots are indexed one lower than pages.
		this.indicator.setSelectedIndex(0);
		this.viewPager.setIndicator(this.indicator);
		this.addView(this.indicator, params);
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
		this.viewPager.setOnPageChangeListener(pageChangeListener);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.lockMonitor.register();
		// the views removed at detach come back, with their layout params, when attached again
		if (0 == this.getChildCount()) {
			this.addView(this.viewPager);
			if (null != this.indicator) {
				this.addView(this.indicator);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.lockMonitor.unregister();
		// The pager's own detach cancels its pending steps; the children are added back on the
		// next attach.
		this.removeAllViews();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Any value other than VISIBLE, such as INVISIBLE or GONE, stops scrolling.
		updateAutoScroll(VISIBLE == visibility);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// 检查是否正常可见
		super.onVisibilityChanged(changedView, visibility);
		updateAutoScroll(VISIBLE == visibility);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// 检查是否拥有focus
		super.onWindowFocusChanged(hasWindowFocus);
		updateAutoScroll(hasWindowFocus);
	}

	@Override
	public void onScreenLocked() {
		// 锁屏开始时，停止轮播
		this.updateAutoScroll(false);
	}

	@Override
	public void onScreenUnLocked() {
		// 锁屏结束时，恢复轮播
		this.updateAutoScroll(true);
	}

	/**
	 * Cancels first in every case, so a resume never leaves two pending steps and each true call
	 * restarts the full interval.
	 */
	private synchronized void updateAutoScroll(boolean show) {
		this.pauseAutoScroll();
		if (show) {
			this.resumeAutoScroll();
		}
	}

	private void pauseAutoScroll() {
		if (this.viewPager != null) {
			this.viewPager.cancelAutoScroll();
		}
	}

	private void resumeAutoScroll() {
		if (this.viewPager != null) {
			this.viewPager.scheduleAutoScroll();
		}
	}

	/**
	 * 内置viewpager支持自动轮播
	 * 
	 * 
	 */
	private static class AutoScrollViewPager extends ViewPager {
		/**
		 * Milliseconds for an automatic page change; the scroller returns to this value after each
		 * selected page.
		 */
		private static int		SCROLL_DURATION	= 1500;	// 滑动耗时
		/**
		 * Milliseconds between automatic steps. Because it is static, setSwitchInterval changes it
		 * for all instances.
		 */
		private static int		SWITCH_INTERVAL	= 5 * 1000;	// 切换间隔
		/**
		 * The only message code the handler acts on; removeMessages uses it to cancel pending
		 * steps.
		 */
		private static int		SCROLL_WHAT		= 0x100;

		private PageChangeDispatcher pageListener;

		/**
		 * Cleared by a touch down and by setAutoLoop(false); while it is false, neither scheduling
		 * nor the handler does anything.
		 */
		private boolean			autoLoopEnabled	= true;

		private FixedSpeedScroller scroller;
		private CircleFlowIndicator	indicator;

		public AutoScrollViewPager(Context context) {
			super(context);
			init(context);
		}

		public AutoScrollViewPager(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		private void init(Context context) {
			// Swaps ViewPager's private scroller through reflection so that page animations use a
			// duration set here instead of the default. If this fails, the default scroller stays
			// in place and this one only takes the durations.
			this.scroller = new FixedSpeedScroller(context, new AccelerateDecelerateInterpolator());
			this.scroller.setScrollDuration(SCROLL_DURATION);
			try {
				Field f = ViewPager.class.getDeclaredField("mScroller");
				f.setAccessible(true);
				f.set(this, scroller);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Goes through the override below, whose instanceof check passes the dispatcher to
			// ViewPager's own listener slot.
			this.pageListener = new PageChangeDispatcher(this.scroller, this);
			this.setOnPageChangeListener(pageListener);
		}

		private void setIndicator(CircleFlowIndicator indicator) {
			this.indicator = indicator;
		}

		private CircleFlowIndicator getIndicator() {
			return this.indicator;
		}
		
		private void setSwitchInterval(int time) {
		    SWITCH_INTERVAL = time * 1000;
		}

		@Override
		public void setAdapter(PagerAdapter adapter) {
			super.setAdapter(adapter);
			// Starts on index 1, the first page after the leading extra.
			this.setCurrentItem(adapter.getCount() > 1 ? 1 : 0, false);
		}

		@Override
		public void setOnPageChangeListener(OnPageChangeListener listener) {
			// Only the internal dispatcher replaces the ViewPager listener. Any other listener,
			// null included, becomes the dispatcher's delegate, so callers cannot displace the
			// wrap-around handling. Before init sets pageListener, other listeners are dropped.
			if (listener instanceof PageChangeDispatcher) {
				super.setOnPageChangeListener(listener);
			} else {
				if (pageListener != null) {
					this.pageListener.setOnPageChangeListener(listener);
				}
			}
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			int action = ev.getAction();
			// A finger on the pager stops auto-scrolling, and lifting it or a cancelled gesture
			// restarts the full interval.
			if (action == MotionEvent.ACTION_DOWN) {
				this.setAutoLoop(false);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				this.setAutoLoop(true);
			}
			return super.dispatchTouchEvent(ev);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			return super.onInterceptTouchEvent(event);
		}

		private final Handler	mHandler	= new Handler() {

												@Override
												public void handleMessage(Message msg) {
													// Each step advances one page with animation and
													// posts the next, so the chain runs until
													// cancelAutoScroll removes the message. If any
													// condition here fails, no next message is posted
													// and the chain stops.
													if (msg.what == SCROLL_WHAT && autoLoopEnabled && getAdapter() != null && getAdapter().getCount() > 1) {
														// A drag may have shortened the scroller duration,
														// so it is reset before animating.
														scroller.setScrollDuration(SCROLL_DURATION);
														int next = getCurrentItem();
														setCurrentItem(++next, true);
														sendEmptyMessageDelayed(SCROLL_WHAT, SWITCH_INTERVAL);
													}
												}

											};

		public void setAutoLoop(boolean loop) {
			this.autoLoopEnabled = loop;
			if (loop) {
				this.scheduleAutoScroll();
			} else {
				this.cancelAutoScroll();
			}
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			setOnTouchListener(null);
			// Passing null here clears only the dispatcher's delegate.
			setOnPageChangeListener(null);
			this.cancelAutoScroll();
		}

		private void scheduleAutoScroll() {
			// Removing first keeps at most one pending step, so repeated calls push the next step
			// a full interval away instead of stacking.
			if (this.isShown() && this.autoLoopEnabled && this.getAdapter() != null && this.getAdapter().getCount() > 1) {
				this.mHandler.removeMessages(SCROLL_WHAT);
				this.mHandler.sendEmptyMessageDelayed(SCROLL_WHAT, SWITCH_INTERVAL);
			}
		}

		private void cancelAutoScroll() {
			this.mHandler.removeMessages(SCROLL_WHAT);
		}

		/**
		 * Ignores any duration ViewPager passes and uses scrollDuration, so both automatic steps
		 * and settling after a drag take the time set here.
		 */
		private static class FixedSpeedScroller extends Scroller {
			private int	scrollDuration	= SCROLL_DURATION;

			private FixedSpeedScroller(Context context, Interpolator interpolator) {
				super(context, interpolator);
			}

			@Override
			public void startScroll(int startX, int startY, int dx, int dy, int duration) {
				super.startScroll(startX, startY, dx, dy, scrollDuration);
			}

			public void startScroll(int startX, int startY, int dx, int dy) {
				super.startScroll(startX, startY, dx, dy, scrollDuration);
			}

			public void setScrollDuration(int duration) {
				this.scrollDuration = duration;
			}
		}

		private static class PageChangeDispatcher implements OnPageChangeListener {
			private OnPageChangeListener	delegate;
			/**
			 * -1 matches no ViewPager scroll state until the first callback arrives.
			 */
			private int						lastState	= -1;
			private int						duration;

			private FixedSpeedScroller		scroller;
			private AutoScrollViewPager		pager;

			private PageChangeDispatcher(FixedSpeedScroller scroller, AutoScrollViewPager pager) {
				this.scroller = scroller;
				this.pager = pager;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// While the user drags, the settle time is 600 ms scaled by the distance to the
				// nearer page edge: offset 0.3 gives 180 ms, 0.5 gives 300 ms, and 0.8 gives 120
				// ms.
				if (this.lastState == ViewPager.SCROLL_STATE_DRAGGING) {
					if (positionOffset < 0.5) {
						duration = (int) (600.0F * positionOffset);
					} else {
						duration = (int) (600.0F * (1 - positionOffset));
					}

					scroller.setScrollDuration(duration);
				}

				if (this.delegate != null) {
					this.delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				if (this.pager.getIndicator() != null) {
					// Pages 1 to n map to dots 0 to n-1. The extra end pages give -1 or n, which
					// match no dot, until the idle jump below moves to a real page.
					this.pager.getIndicator().setSelectedIndex(position - 1);
				}
				if (this.delegate != null) {
					this.delegate.onPageSelected(position);
				}

				// Restores the automatic duration after any drag-derived value.
				scroller.setScrollDuration(SCROLL_DURATION);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Example with 5 pages: idle at 4 jumps without animation to 1, and idle at 0
				// jumps to 3, so the wrap is not seen.
				if (this.pager.getAdapter().getCount() > 1 && state == ViewPager.SCROLL_STATE_IDLE) {
					int position = pager.getCurrentItem();
					if (position == pager.getAdapter().getCount() - 1) {
						pager.setCurrentItem(1, false);
					} else if (position == 0) {
						pager.setCurrentItem(pager.getAdapter().getCount() - 2, false);
					}
				}
				// Recorded after the jump so that the next onPageScrolled knows whether a drag is
				// in progress.
				this.lastState = state;
				if (this.delegate != null) {
					this.delegate.onPageScrollStateChanged(state);
				}
			}

			public void setOnPageChangeListener(OnPageChangeListener listener) {
				this.delegate = listener;
			}
		}
	}

	/**
	 * 流动显示提示view
	 * 
	 * 
	 */
	private static class CircleFlowIndicator extends View {
		/**
		 * Recomputed from the view height on every draw.
		 */
		private float	   radius		   = 4;
		private Paint	   paint;
		private int		   selectedColor;
		private int		   unselectedColor;
		private int		   count		   = 0;
		private float	   startX;
		private int		   selectedIndex   = 0;
		private float	   stride;
		/**
		 * Computed on the first draw only, from the layout-params height, to centre the dots
		 * vertically.
		 */
		private float	   offsetY		   = 0;

		public CircleFlowIndicator(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public CircleFlowIndicator(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		@Override
		protected void onFinishInflate() {
			super.onFinishInflate();
		}

		/**
		 * Only this constructor sets the two dot colours.
		 */
		public CircleFlowIndicator(Context context) {
			super(context);
			selectedColor = Color.parseColor("#0199EF");
			unselectedColor = Color.parseColor("#9f9f9f");
			init();
		}

		private void init() {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		}

		public void setCount(int count) {
			this.count = count;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// A single page needs no dots.
			if (count <= 1) {
				return;
			}

			// With the 20-pixel strip, radius is (20-2)/2 = 9 and stride is 27, so each dot is 18
			// wide with 9-pixel gaps; integer division means 21 pixels also gives 9.
			this.radius = (this.getHeight() - 2) / 2;
			this.stride = radius + 2 * radius;
			// 去偏离顶部px
			if (offsetY == 0) {
				offsetY = (this.getLayoutParams().height - 2 * radius) / 2;
			}
			// Count dots of diameter 2r with gaps of r span (3*count-1)*r. For 3 dots and r = 9
			// that is 72, so startX is 144 in a 360-wide view, giving centres at 153, 180 and 207.
			float endX = (3 * count - 1) * radius;
			startX = (this.getWidth() - endX) / 2;
			int x = (int) startX;
			for (int i = 0; i < count; i++) {
				if (selectedIndex == i) {
					paint.setColor(selectedColor);
				} else {
					paint.setColor(unselectedColor);
				}
				canvas.drawCircle(x + radius + i * stride, offsetY + radius, radius, paint);
			}
		}

		/**
		 * An index outside 0 to count-1 leaves every dot unselected.
		 */
		public void setSelectedIndex(int index) {
			selectedIndex = index;
			invalidate();
		}

	}
}
