package com.fennelin.ecom.mads.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.fennelin.ecom.mads.Ad;
import com.fennelin.ecom.mads.AdListener;
import com.fennelin.ecom.mads.AdSwitchLayout;
import com.fennelin.ecom.mads.AdSwitchListener;
import com.fennelin.ecom.mads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's example: an app screen with a banner, a text ad and a 300x250 interstitial.
 */
public class ExampleActivity extends Activity {

	public static final String PUBLISHER_ID = "123_45";

	AdSwitchLayout banner;
	AdSwitchLayout text;
	InterstitialAd interstitial;
	final List<String> said = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);

		banner = new AdSwitchLayout(this, AdSwitchLayout.AdType.BANNER, PUBLISHER_ID);
		banner.setAdSwitchListener(new Printer("banner"));
		screen.addView(banner);

		text = new AdSwitchLayout(this, AdSwitchLayout.AdType.TEXT, PUBLISHER_ID);
		text.setAdSwitchListener(new Printer("text"));
		screen.addView(text);
		setContentView(screen);

		interstitial = new InterstitialAd(this, InterstitialAd.AdSize.SIZE_300x250, PUBLISHER_ID);
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onReceiveAd(Ad ad) {
				say("interstitial: received " + interstitial.getAdContent().size() + " ads, showing");
				interstitial.show();
			}

			@Override
			public void onFailedToReceiveAd(Ad ad) {
				say("interstitial: failed");
			}

			@Override
			public void onShowAd() {
				say("interstitial: shown");
			}

			@Override
			public void onClick(Ad ad) {
				say("interstitial: click");
			}

			@Override
			public void onAdDismiss(Ad ad) {
				say("interstitial: dismissed");
			}
		});
		interstitial.loadAd();
	}

	private void say(String line) {
		said.add(line);
		System.out.println("[example] " + line);
	}

	private class Printer implements AdSwitchListener {

		private final String name;

		Printer(String name) {
			this.name = name;
		}

		@Override
		public void onReceiveAd() {
			say(name + ": received");
		}

		@Override
		public void onFailedToReceiveAd() {
			say(name + ": failed");
		}

		@Override
		public void onClick() {
			say(name + ": click");
		}

		@Override
		public void onShowAd() {
			say(name + ": shown");
		}
	}
}
