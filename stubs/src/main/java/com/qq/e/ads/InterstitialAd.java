// Stand-in for the GDT ad SDK (not available here): an interstitial that is received once loaded
// with an app id and position id (fails when not) and shows in a plain popup window; a tap on it
// reports a click, closing it reports the way back.
package com.qq.e.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

public class InterstitialAd {

	private final Activity activity;
	private final boolean configured;
	private InterstitialAdListener listener;
	private PopupWindow popup;

	public InterstitialAd(Activity activity, String appId, String posId) {
		this.activity = activity;
		configured = null != appId && appId.length() > 0 && null != posId && posId.length() > 0;
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (null == listener) {
					return;
				}
				if (configured) {
					listener.onAdReceive();
				} else {
					listener.onFail();
				}
			}
		});
	}

	public void showAsPopupWindown() {
		TextView content = new TextView(activity);
		content.setText("GDT interstitial");
		content.setTextColor(Color.BLACK);
		content.setBackgroundColor(Color.rgb(0x3C, 0xC8, 0x5A));
		content.setGravity(Gravity.CENTER);
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onClicked();
				}
			}
		});
		popup = new PopupWindow(content, 600, 500);
		popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		if (null != listener) {
			listener.onExposure();
		}
	}

	public void closePopupWindow() {
		if (null != popup && popup.isShowing()) {
			popup.dismiss();
			if (null != listener) {
				listener.onBack();
			}
		}
	}
}
