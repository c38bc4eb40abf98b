// Stand-in for the Baidu ad SDK (not available here): a plain banner view. Once on the screen it
// asks for an ad and answers through its listener: ready, received and shown when an app id and
// secret were set, failed when not. A tap reports a click.
package com.baidu.mobads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public class AdView extends TextView {

	private static String appSid;
	private static String appSec;

	private AdViewListener listener;

	public AdView(Context context) {
		super(context);
		setText("Baidu ad");
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(0x29, 0x32, 0xE1));
		setGravity(Gravity.CENTER);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != listener) {
					listener.onAdClick(new JSONObject());
				}
			}
		});
	}

	public static void setAppSid(Context context, String sid) {
		appSid = sid;
	}

	public static void setAppSec(Context context, String sec) {
		appSec = sec;
	}

	public void setListener(AdViewListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		final boolean configured = isSet(appSid) && isSet(appSec);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AdViewListener l = listener;
				if (null == l) {
					return;
				}
				if (configured) {
					l.onAdReady(AdView.this);
					l.onAdSwitch();
					l.onAdShow(new JSONObject());
				} else {
					l.onAdFailed("no app id or secret");
				}
			}
		});
	}

	static boolean isSet(String value) {
		return null != value && value.length() > 0;
	}

	static String getAppSid() {
		return appSid;
	}

	static String getAppSec() {
		return appSec;
	}
}
