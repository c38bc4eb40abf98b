package com.fennelin.ecom.mads.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.fennelin.ecom.mads.Ad;
import com.fennelin.ecom.mads.AdListener;
import com.fennelin.ecom.mads.AdSwitchLayout;
import com.fennelin.ecom.mads.AdSwitchListener;
import com.fennelin.ecom.mads.InterstitialAd;

/**
 * The README's example: an app screen with a banner, a text ad and a 300x250 interstitial.
 */
public class ExampleActivity extends Activity {

	public static final String PUBLISHER_ID = "123_45";

	AdSwitchLayout banner;
	AdSwitchLayout text;
	InterstitialAd interstitial;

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
				System.out.println("[example] interstitial: received " + interstitial.getAdContent().size() + " ads, showing");
				interstitial.show();
			}

			@Override
			public void onFailedToReceiveAd(Ad ad) {
				System.out.println("[example] interstitial: failed");
			}

			@Override
			public void onShowAd() {
				System.out.println("[example] interstitial: shown");
			}

			@Override
			public void onClick(Ad ad) {
				System.out.println("[example] interstitial: click");
			}

			@Override
			public void onAdDismiss(Ad ad) {
				System.out.println("[example] interstitial: dismissed");
			}
		});
		interstitial.loadAd();
	}

	private static class Printer implements AdSwitchListener {

		private final String name;

		Printer(String name) {
			this.name = name;
		}

		@Override
		public void onReceiveAd() {
			System.out.println("[example] " + name + ": received");
		}

		@Override
		public void onFailedToReceiveAd() {
			System.out.println("[example] " + name + ": failed");
		}

		@Override
		public void onClick() {
			System.out.println("[example] " + name + ": click");
		}

		@Override
		public void onShowAd() {
			System.out.println("[example] " + name + ": shown");
		}
	}
}
