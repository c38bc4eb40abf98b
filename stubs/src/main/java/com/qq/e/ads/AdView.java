// Stand-in for the GDT ad SDK (not available here): a plain banner view. fetchAd answers through
// its listener: received and exposed when given an app id and position id, no ad when not. A tap
// reports a click.
package com.qq.e.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {

	private final boolean configured;
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String appId, String posId) {
		super(activity);
		configured = null != appId && appId.length() > 0 && null != posId && posId.length() > 0;
		setText("GDT ad");
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.rgb(0x3C, 0xC8, 0x5A));
		setGravity(Gravity.CENTER);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onAdClicked();
				}
			}
		});
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void fetchAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AdListener l = listener;
				if (null == l) {
					return;
				}
				if (configured) {
					l.onAdReceiv();
					l.onAdExposure();
				} else {
					l.onNoAd();
				}
			}
		});
	}

	public void destroy() {
		listener = null;
	}
}
