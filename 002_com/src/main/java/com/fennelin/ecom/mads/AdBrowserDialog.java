/*
 * Shows a web page inside a full-window dialog whose vertical layout holds a web view, a thin
 * progress bar and a bottom toolbar of sprite-drawn buttons. The constructor builds all the views,
 * wires the button listeners and installs a WebViewClient. That client's page start and finish
 * callbacks swap the reload and stop buttons and refresh the back and forward enabled states.
 * Buttons get their look from createStateDrawable, which maps the normal, pressed and disabled
 * states to cropped sprite regions. Links followed in the page load in the same web view, and the
 * open-external button hands the current URL to another activity before dismissing.
 */
package com.fennelin.ecom.mads;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fennelin.ecom.mads.util.ExceptionReporter;
import com.fennelin.ecom.mads.util.SDKUtils;
import com.fennelin.ecom.mads.util.SpriteUtil;

public class AdBrowserDialog extends Dialog {
	
	private Context context;
	private WebView webView;
	private ProgressBar progressBar;
	private Button backButton;
	private Button forwardButton;
	private Button reloadButton;
	private Button stopButton;
	private Button openExternalButton;
	private Button closeButton;
	private Dialog dialog = this;
	/**
	 * Screen density scale, replaced in the constructor by SDKUtils.getDensity(); it multiplies
	 * the unscaled sizes below into pixels.
	 */
	private float density = 1.0f;
	/**
	 * Button edge length before scaling: at density 2.0 each button is 70 by 70 px.
	 */
	private float buttonSize = 35;
	
	public AdBrowserDialog(final Context context, final String url) {
        super(context);
		
		this.context = context;
		this.density = SDKUtils.getDensity();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LinearLayout main = new LinearLayout(context);
		main.setId(1);
		main.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		main.setOrientation(LinearLayout.VERTICAL);
		
		webView = new WebView(context);
		webView.setId(2);
		webView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.loadUrl(url);
		// Shows the progress bar while loading and hides it at completion. Progress 30 makes a
		// hidden bar visible and sets it to 30; progress 100 sets it full and hides it again. The
		// callback reads the progressBar field, which is assigned a few lines below.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
					progressBar.setVisibility(ProgressBar.VISIBLE);
				}
				
				progressBar.setProgress(newProgress);
				if (newProgress == 100) {
					progressBar.setVisibility(ProgressBar.GONE);
				}
			}
		});
		
		progressBar = new ProgressBar(this.context, null, android.R.attr.progressBarStyleHorizontal);
		// Bar height is 2 px times density, so 4 px at density 2.0.
		progressBar.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, (int) (2 * density)));
		
		LinearLayout bottom = new LinearLayout(context);
		bottom.setId(3);
		bottom.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		bottom.setOrientation(LinearLayout.HORIZONTAL);
		bottom.setGravity(Gravity.CENTER);
		// 加载底部工具条
		bottom.setBackgroundDrawable(SpriteUtil.loadDrawable("assets/fennelin_ecom_mads_bg_down.png"));
		
		// This later call replaces the CENTER gravity set above.
		bottom.setGravity(Gravity.FILL);
		// 加载底部工具条上的按钮
		backButton = createButton(bottom, SpriteUtil.SPRITE_0_0, SpriteUtil.SPRITE_0_70, SpriteUtil.SPRITE_0_140);
		forwardButton = createButton(bottom, SpriteUtil.SPRITE_70_0, SpriteUtil.SPRITE_70_70, SpriteUtil.SPRITE_70_140);
		// Passing true makes createButton also build stopButton in the same slot as reload. This
		// call must run before the stop listener is attached below, or stopButton is still null
		// there.
		reloadButton = createButton(bottom, SpriteUtil.SPRITE_140_0, SpriteUtil.SPRITE_140_70, null, true);
		openExternalButton = createButton(bottom, SpriteUtil.SPRITE_280_0, SpriteUtil.SPRITE_280_70, null);
		closeButton = createButton(bottom, SpriteUtil.SPRITE_350_0, SpriteUtil.SPRITE_350_70, null);
		
		// 将 webview、progressbar 和 底部工具条加入到布局中
		main.addView(webView);
		main.addView(progressBar);
		main.addView(bottom);
		// 设置 dialog 的内容
		this.setContentView(main);
		// 设置 dialog 的大小
		this.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// 设置 dialog 没有背景
		this.getWindow().setBackgroundDrawable(null);
		
		// 设置按钮监听事件
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goBack();
				updateNavigationButtons();
			}
		});

		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.goForward();
				updateNavigationButtons();
			}
		});

		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});

		openExternalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any failure, such as no activity able to handle the URL, is reported rather than
				// thrown; the dialog is dismissed either way.
				try {
					Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(webView.getUrl()));
					context.startActivity(intent);
				} catch (Exception e) {
					ExceptionReporter.getInstance().report(e);
				}
				dialog.dismiss();
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.stopLoading();
			}
		});
		
		// Page start and finish swap reload and stop, which share one toolbar slot, so only one of
		// them is visible at a time.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps link navigation inside this web
				// view.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				reloadButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);
				updateNavigationButtons();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				reloadButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.VISIBLE);
			}
		});

		// Sets the initial back and forward enabled states from the web view's history.
		this.updateNavigationButtons();
    }
	
	// 更新导航按钮
	void updateNavigationButtons() {
		// Called after each back or forward click and after each finished page, so the buttons
		// track the web view's history. A disabled button shows its disabled sprite or, if none
		// was given, its default one.
		backButton.setEnabled(webView.canGoBack());
		forwardButton.setEnabled(webView.canGoForward());
	}
	
	Button createButton(LinearLayout bottom, int[] defaultState, int[] pressedState, int[] disabledState) {
		// Convenience form that never adds a stop button.
		return createButton(bottom, defaultState, pressedState, disabledState, false);
	}
	
	Button createButton(LinearLayout bottom, int[] defaultState, int[] pressedState, int[] disabledState, boolean withStopButton) {
		// 创建 Button
		Button button = new Button(context);
		button.setLayoutParams(new LinearLayout.LayoutParams((int) (buttonSize * density), (int) (buttonSize * density)));
		button.setBackgroundDrawable(AdBrowserDialog.createStateDrawable(context, defaultState, pressedState, disabledState));
		
		// 创建 Button 的父布局
		LinearLayout parent = new LinearLayout(context);
		// Each button sits centered in its own wrapper with weight 1, so the five wrappers split
		// the toolbar width equally; the stop button shares the reload wrapper.
		parent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		parent.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		parent.addView(button);
		
		if (withStopButton) {
			stopButton = new Button(context);
			stopButton.setLayoutParams(new LinearLayout.LayoutParams((int) (buttonSize * density), (int) (buttonSize * density)));
			stopButton.setBackgroundDrawable(AdBrowserDialog.createStateDrawable(context, SpriteUtil.SPRITE_210_0, SpriteUtil.SPRITE_210_70, null));
			
			parent.addView(stopButton);
			
			stopButton.setVisibility(View.GONE);
		}
		
		bottom.addView(parent);
		
		return button;
	}
	
	/**
	 * StateListDrawable uses the first entry whose states match, so order matters. An enabled,
	 * unpressed button gets defaultState, and an enabled, pressed one gets pressedState if given.
	 * A disabled button gets disabledState, falling back to defaultState when that is null.
	 */
	public static StateListDrawable createStateDrawable(Context context, int[] defaultState, int[] pressedState, int[] disabledState) {
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { -android.R.attr.state_pressed, android.R.attr.state_enabled }, loadDrawable(defaultState));
		if (pressedState != null) {
			sld.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, loadDrawable(pressedState));
		}
		if (disabledState != null) {
			sld.addState(new int[] { -android.R.attr.state_enabled }, loadDrawable(disabledState));
		} else {
			sld.addState(new int[] { -android.R.attr.state_enabled }, loadDrawable(defaultState));
		}
		
		return sld;
	}
	
	/**
	 * Crops the given sprite region through SpriteUtil.
	 */
	public static Drawable loadDrawable(int[] rect) {
		return SpriteUtil.cropSprite(rect);
	}
}
