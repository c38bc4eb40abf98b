// Stand-in for the Baidu ad SDK (not available here): an interstitial that is ready once loaded
// with an app id and secret (failed when not), and shows as a plain dialog; a tap on it reports a
// click, closing it reports the dismissal.
package com.baidu.mobads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class InterstitialAd {

	private InterstitialAdListener listener;
	private volatile boolean ready;
	private Dialog dialog;

	public InterstitialAd(Context context, AdSize size, String adPlaceId) {
	}

	public static void setAppSid(Context context, String sid) {
		AdView.setAppSid(context, sid);
	}

	public static void setAppSec(Context context, String sec) {
		AdView.setAppSec(context, sec);
	}

	public void setListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		final boolean configured = AdView.isSet(AdView.getAppSid()) && AdView.isSet(AdView.getAppSec());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ready = configured;
				if (null != listener) {
					if (configured) {
						listener.onAdReady();
					} else {
						listener.onAdFailed("no app id or secret");
					}
				}
			}
		});
	}

	public boolean isAdReady() {
		return ready;
	}

	public void showAd(Activity activity) {
		TextView content = new TextView(activity);
		content.setText("Baidu interstitial");
		content.setTextColor(Color.WHITE);
		content.setBackgroundColor(Color.rgb(0x29, 0x32, 0xE1));
		content.setGravity(Gravity.CENTER);
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onAdClick(InterstitialAd.this);
				}
			}
		});
		dialog = new Dialog(activity);
		dialog.setContentView(content);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (null != listener) {
					listener.onAdDismissed();
				}
			}
		});
		dialog.show();
		if (null != listener) {
			listener.onAdPresent();
		}
	}
}
