/*
 * Displays one or more HTML ad bodies as pages of a looping pager inside a popup framed by a
 * generated shadow bitmap, with a close button placed once the pager is laid out. createWebViews
 * builds the pages and an AdShowCounter that is registered as the ad listener of every page. The
 * counter's callback starts automatic looping once the expected number of shows is reached, and it
 * passes the first show on to the ad's listener. Later page selections also report shows, except
 * for the two wraparound copies at the ends. dismiss notifies the listener, detaches and destroys
 * every web view and releases LocationFinder.
 */
package com.fennelin.ecom.mads;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.fennelin.ecom.mads.util.DeviceUtils;
import com.fennelin.ecom.mads.util.LogUtils;
import com.fennelin.ecom.mads.util.SDKUtils;
import com.fennelin.ecom.mads.util.SpriteUtil;

import java.util.ArrayList;

public class AdPopupWindow extends PopupWindow {
	
	/**
	 * Pages in pager order; with more than one body the list also holds two wraparound copies.
	 * dismiss clears it and sets it to null.
	 */
	private ArrayList<AdWebView> webViews;
	private RelativeLayout layout;
	private Context mContext;
	private Ad ad;
	/**
	 * Created by createWebViews and still null when there are no bodies, in which case no loop or
	 * first-show callback is set.
	 */
	private AdShowCounter adShowCounter;
	/**
	 * Pager switch interval; only values above zero are passed on, otherwise the pager keeps its
	 * own setting.
	 */
	private int switchInterval = 0;		// 轮播广告间隔
	
	public AdPopupWindow(Context context, Ad ad, ArrayList<String> bodies, int switchInterval) {
		this.mContext = context;
		this.switchInterval = switchInterval;
		this.ad = ad;
		
		// The popup does not take focus, and its fully transparent background lets only the drawn
		// shadow frame show.
		this.setFocusable(false);
		this.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		this.setUpContent(context, ad, bodies);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setUpContent(final Context context, final Ad ad, ArrayList<String> bodies) {
		int[] size = AdPopupWindow.getPopupSize();
		int popupWidth = size[0];
		int popupHeight = size[1];
		
		layout = new RelativeLayout(mContext);
		layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// 广告轮播
		final IndicatorAutoViewPager pager = new IndicatorAutoViewPager(context);
		// 开始时，不开启自动轮播，只显示第一个广告
		pager.setAutoLoop(false);
		pager.setBackgroundColor(Color.WHITE);
		pager.setId(1000);
		// The pager takes the exact density-based popup size and is centered, so it sits inside
		// the slightly larger shadow bitmap.
		RelativeLayout.LayoutParams pagerLayoutParams = new RelativeLayout.LayoutParams(popupWidth, popupHeight);
		pagerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(pager, pagerLayoutParams);
		
		// 弹出式广告阴影
		final ImageView popupDecorateImageView = new ImageView(context);
		popupDecorateImageView.setScaleType(ScaleType.FIT_XY);
		
		Bitmap bmp = createShadowBitmap(context, popupWidth, popupHeight);
		RelativeLayout.LayoutParams popupDecorateLayoutParams = new RelativeLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
		// The popup itself is sized to the shadow bitmap, which is the pager size plus the ring
		// and blur margins on every side.
		this.setWidth(bmp.getWidth());
		this.setHeight(bmp.getHeight());
		popupDecorateLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		popupDecorateImageView.setImageBitmap(bmp);
		layout.addView(popupDecorateImageView, popupDecorateLayoutParams);
		
		// 在弹窗广告图片的默认位置添加关闭广告的按钮
		pager.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Runs after layout, so pager.getTop() is a real value. y is the gap above the
					// centered pager and is used as both the top and the right margin, so the
					// button lines up with the pager's top-right corner when the side gaps are
					// equal.
					int y = pager.getTop();
					pager.getRight();
					// 广告的关闭按钮
					ImageView closeIV = new ImageView(mContext);
					// 载入图片
					Bitmap closeImage = SpriteUtil.loadBitmap("assets/fennelin_ecom_mads_close_btn.9.png");
					if (closeImage != null) {
						// Marks the image as 160 dpi so it is scaled to the screen density when
						// drawn.
						closeImage.setDensity(DisplayMetrics.DENSITY_DEFAULT);
						closeIV.setBackgroundColor(Color.TRANSPARENT);
						closeIV.setScaleType(ScaleType.CENTER);
						closeIV.setImageBitmap(closeImage);
						// 设置广告关闭按钮点击事件
						closeIV.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AdPopupWindow.this.dismiss();
							}
						});
						
						closeImage.getScaledHeight(context.getResources().getDisplayMetrics());
						closeImage.getScaledHeight(context.getResources().getDisplayMetrics());
						RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						closeButtonLayoutParams.setMargins(0, y, y, 0);

						// 加入父布局
						layout.addView(closeIV, closeButtonLayoutParams);
						
						// 无需再继续接听布局更新事件了
						if (DeviceUtils.isJellyBeanOrHigher()) {
							pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				}
			});
		
		// 添加 pager
		webViews = createWebViews(context, ad, bodies);
		if (webViews != null && webViews.size() > 0) {
			if (switchInterval > 0) {
				pager.setSwitchInterval(switchInterval);
			}
			pager.setAdapter(new AdPagerAdapter(webViews));
			
			// 开始轮播的处理 
			if (adShowCounter != null) {
				adShowCounter.setCallback(new AdPopupCallback() {
					@Override
					public void onLoopEnabled() {
						pager.setAutoLoop(true);
					}
					
					@Override
					public void onFirstAdShown() {
						if (ad.getAdListener() != null) {
							ad.getAdListener().onShowAd();
							if (LogUtils.isDebug()) {
								LogUtils.d("AdDialog", "asShow = 1");
							}
						}
					}
				});
			}

			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				
				@Override
				public void onPageSelected(int position) {
					// 非轮播时，只有一张广告图判定为展示
					boolean isShow = false;
					// With several pages, position 0 and the last position hold the wraparound
					// copies and are not counted. For bodies A, B, C the pages are C, A, B, C, A,
					// and only positions 1 to 3 report a show. A single page always counts.
					if (webViews.size() > 1) {
						if (position != 0 && position != webViews.size() - 1) {
							isShow = true;
						}
					} else {
						isShow = true;
					}

					// 判定广告是否被展示
					if (isShow) {
						if (ad.getAdListener() != null) {
							ad.getAdListener().onShowAd();
							if (LogUtils.isDebug()) {
								LogUtils.d("AdDialog", "asShow = " + position);
							}
						}
					}
				}
			});
		}
		this.setContentView(layout);
	}

	/**
	 * Builds the frame drawn behind the pager: a blurred outer halo taken from the alpha of a
	 * filled rounded rectangle, with a darker rounded ring on top. Sizes come from dp: 5 dp for
	 * blur and corner radius, 2 dp for ring width. At density 2.0 a 600 by 500 pager gives a 608
	 * by 508 shape with a 4 px ring, and the blur makes the returned bitmap larger still.
	 */
	private static Bitmap createShadowBitmap(Context context, int width, int height) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int blurDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
		int bubbleDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
		int shadowXOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
		int shadowYOffset = shadowXOffset;
		
		// 创建圆角阴影形状
		final RoundRectShape rect = new RoundRectShape(
				new float[] { bubbleDistance, bubbleDistance, bubbleDistance, bubbleDistance, bubbleDistance, bubbleDistance, bubbleDistance, bubbleDistance }, null, null);
		// Only this shape's alpha matters, because extractAlpha below keeps nothing else.
		final ShapeDrawable bgDrawable = new ShapeDrawable(rect);
		final Paint shadowPaint = bgDrawable.getPaint();
		// 设置阴影的颜色
		shadowPaint.setColor(Color.parseColor("#d4d4d4"));
		// 将阴影创建为等宽高的bitmap
		int imageWidth = width + 2 * shadowXOffset;
		int imageHeight = height + 2 * shadowYOffset;
		Bitmap bubble = Bitmap.createBitmap(imageWidth, imageHeight, Config.ARGB_8888);
		Canvas c = new Canvas(bubble);
		bgDrawable.setBounds(0, 0, bubble.getWidth(), bubble.getHeight());
		bgDrawable.draw(c);
		
		// 获取模糊地图
		BlurMaskFilter blurFilter = new BlurMaskFilter(blurDistance, Blur.OUTER);
		Paint blurPaint = new Paint();
		blurPaint.setMaskFilter(blurFilter);
		
		int[] offsetXY = new int[2];
		// extractAlpha returns the blurred mask, grown by the blur, and writes into offsetXY where
		// that mask's top-left lies relative to the source bitmap.
		Bitmap shadow = bubble.extractAlpha(blurPaint, offsetXY);
		// Outer radii plus an inset of shadowXOffset on every side, with inner radii, cut out the
		// middle and leave a ring of that width.
		RoundRectShape ringShape = new RoundRectShape(
				new float[] { bubbleDistance, bubbleDistance, bubbleDistance, bubbleDistance, bubbleDistance, bubbleDistance, bubbleDistance, bubbleDistance }, new RectF(shadowXOffset, shadowYOffset, shadowXOffset, shadowYOffset), 
				new float[] { bubbleDistance, bubbleDistance, bubbleDistance, bubbleDistance, bubbleDistance, bubbleDistance, bubbleDistance, bubbleDistance });
		// 创建圆角矩形的drawable
		ShapeDrawable drawable = new ShapeDrawable(ringShape);
		// 获取画笔
		Paint paint = drawable.getPaint();
		// 设置画笔颜色
		paint.setColor(Color.parseColor("#9f9f9f"));
		// 创建等宽高的bitmap
		bubble = Bitmap.createBitmap(imageWidth, imageHeight, Config.ARGB_8888);
		// 以bubble为画布
		Canvas ringCanvas = new Canvas(bubble);
		// 以当前画布的宽高为长宽绘制灰色圆角矩形Drawable
		drawable.setBounds(0, 0, bubble.getWidth(), bubble.getHeight());
		drawable.draw(ringCanvas);
		
		// 合并模糊地图和圆角矩形
		Bitmap composite = Bitmap.createBitmap(shadow.getWidth(), shadow.getHeight(), Config.ARGB_8888);
		c = new Canvas(composite);
		c.drawBitmap(shadow, 0, 0, null);
		// Drawing at the negated offset puts the ring back at the original shape's place inside
		// the larger mask bitmap.
		c.drawBitmap(bubble, -offsetXY[0], -offsetXY[1], null);
		return composite;
	}
	
	/**
	 * Serves the prebuilt web views directly. The view itself is the page key, so isViewFromObject
	 * is an identity check, and destroyItem only detaches the view, leaving it in the list for the
	 * next instantiateItem.
	 */
	private static class AdPagerAdapter extends PagerAdapter {
		private ArrayList<AdWebView> webViews;
		
		public AdPagerAdapter(ArrayList<AdWebView> webViews) {
			this.webViews = webViews;
		}
		
		@Override
		public int getCount() {
			return webViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.i("AdDialog", "instantiateItem = " + position);
			container.addView(webViews.get(position));
			return webViews.get(position);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.i("AdDialog", "destroyItem = " + position);
			container.removeView((View) object);
		}
	}
	
	private ArrayList<AdWebView> createWebViews(Context context, Ad ad, ArrayList<String> bodies) {
		ArrayList<AdWebView> results = new ArrayList<AdWebView>();
		if (bodies != null && bodies.size() > 0) {
			int size = bodies.size();
			// Two extra pages are added when there is more than one body, so the expected count is
			// size plus 2. Three bodies give five pages and a count of five; one body gives one.
			int expectedAdShowCount = (size > 1 ? size + 2 : size);
			// 创建一个广告展示计数器，计算广告被展示的次数
			adShowCounter = new AdShowCounter(expectedAdShowCount);
			// 添加广告
			AdWebView view;
			for (int i = 0; i < size; i++) {
				view = new AdWebView(context);
				// The ad must implement AdWebView.AdClickListener, or this cast throws.
				view.setAdClickListener((AdWebView.AdClickListener) ad);
				view.setAdListener(adShowCounter);
				view.loadDataWithBaseURL(null, bodies.get(i), "text/html", "UTF-8", null);
				results.add(view);
			}
			
			// 首尾添加额外的广告
			if (bodies.size() > 1) {
				// 在首页添加一个内容为最后一页的广告
				view = new AdWebView(context);
				view.setAdClickListener((AdWebView.AdClickListener) ad);
				view.setAdListener(adShowCounter);
				view.loadDataWithBaseURL(null, bodies.get(size - 1), "text/html", "UTF-8", null);
				// A copy of the last body goes first and a copy of the first body goes last, so
				// swiping past either end lands on a page that looks like the opposite end.
				results.add(0, view);

				// 在尾部添加一页内容为首页的广告
				view = new AdWebView(context);
				view.setAdClickListener((AdWebView.AdClickListener) ad);
				view.setAdListener(adShowCounter);
				view.loadDataWithBaseURL(null, bodies.get(0), "text/html", "UTF-8", null);
				results.add(view);
			}
		}
		return results;
	}
	
	/**
	 * Picks a fixed pixel size from density dpi. 400 and up gives 900 by 750, xhigh (320) and up
	 * gives 600 by 500, and high (240) and up gives 450 by 380. Anything lower keeps 300 by 250.
	 */
	public static int[] getPopupSize() {
		int[] result = new int[2];
		// 弹窗尺寸的默认值
		int width = 300, height = 250;
		int densityDpi = SDKUtils.getDensityDpi();
		if (densityDpi >= 400) {
			width = 900; height = 750;
		} else if (densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
			width = 600; height = 500;
		} else if (densityDpi >= DisplayMetrics.DENSITY_HIGH) {
			width = 450; height = 380;
		}
		result[0] = width;
		result[1] = height;
		
		return result;
	}
	
	/**
	 * Counts onShowAd calls; the other listener methods do nothing.
	 */
	private static class AdShowCounter implements AdListener {
		private int count;
		private int size;
		private AdPopupCallback callback;
		
		private AdShowCounter(int maxCount) {
			this.size = maxCount;
		}

		@Override
		public void onReceiveAd(Ad ad) {
		}

		@Override
		public void onFailedToReceiveAd(Ad ad) {
		}

		@Override
		public void onShowAd() {
			// The count keeps rising past size, so each callback fires at most once. With one page
			// size is 1, and both callbacks fire on the first show, loop first. Shows reported
			// before a callback is set still count but trigger nothing.
			count++;
			if (callback != null) {
				// 开始轮播
				if (count == size) {
					callback.onLoopEnabled();
				}
				// 第一个广告展示
				if (count == 1) {
					callback.onFirstAdShown();
				}
			}
		}

		@Override
		public void onClick(Ad ad) {
		}

		@Override
		public void onAdDismiss(Ad ad) {
		}

		public void setCallback(AdPopupCallback callback) {
			this.callback = callback;
		}
	}
	
	// 开启广告自动轮播及首次展示的回调
	private interface AdPopupCallback {
		void onLoopEnabled();
		void onFirstAdShown();
	}
	
	@Override
    public void dismiss() {
        super.dismiss();
        // The listener is told only after the window has been dismissed.
        if (null != this.ad.getAdListener()) {
        	this.ad.getAdListener().onAdDismiss(this.ad);
        }

        // 广告消失前清除布局广告布局下的所有广告
		if (layout != null) {
			layout.removeAllViews();
		}

		// 摧毁WebView
		if (webViews != null) {
			for (AdWebView webView : webViews) {
				// Listeners are cleared before destroy, so the destroyed views no longer hold the
				// ad or the counter.
				webView.setAdClickListener(null);
				webView.setAdListener(null);
				webView.destroy();
			}
			// Nulling the list makes a second dismiss skip this cleanup.
			webViews.clear();
			webViews = null;

			adShowCounter = null;
		}
		
		// 回收 LocationFinder
		LocationFinder.getInstance().destroy();
    }
}
