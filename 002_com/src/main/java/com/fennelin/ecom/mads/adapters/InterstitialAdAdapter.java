/*
 * Base for interstitial ad adapters. getAdapter maps a ration's numeric id to an adapter class
 * name and builds that class by reflection through a public (Context, RandomInterstitialAdBean)
 * constructor. An unknown id, or any Exception during lookup or construction, ends in
 * unsupportedAdapter, which logs and returns null, so callers must handle a null adapter.
 * Subclasses report events through adSwitchListener, which must be set before loadAd for those
 * events to be received.
 */
package com.fennelin.ecom.mads.adapters;

import android.content.Context;
import android.text.TextUtils;

import com.fennelin.ecom.mads.InterstitialAdSwitchListener;
import com.fennelin.ecom.mads.RandomInterstitialAdBean;
import com.fennelin.ecom.mads.util.LogUtils;

import java.lang.reflect.Constructor;

/**
 * 插播广告Adapter抽象类
 * 
 */
public abstract class InterstitialAdAdapter {
	protected InterstitialAdSwitchListener adSwitchListener;
	// 通过反射获取实例
	public static InterstitialAdAdapter getAdapter(Context context,
			String publisherId, RandomInterstitialAdBean ration) throws Throwable {
		// A ration without its own publisher id takes the caller's default, and the bean is
		// changed in place.
		if (TextUtils.isEmpty(ration.getPublisherId())) {
			ration.setPublisherId(publisherId);
		}

		String className = null;
		// For example, id 4 resolves to GDTInterstitialAdapter, while an unlisted id such as 3
		// returns null right away.
		switch (ration.getId()) {
			case 1:// fennelin
				className = "com.fennelin.ecom.mads.adapters.FennelinInterstitialAdapter";
				break;
			case 2:// baidu
				className = "com.fennelin.ecom.mads.adapters.BaiduInterstitialAdapter";
				break;
			case 4:// gdt
				className = "com.fennelin.ecom.mads.adapters.GDTInterstitialAdapter";
				break;
			case 8:// ledian
				className = "com.fennelin.ecom.mads.adapters.LeDianInterstitialAdAdapter";
				break;
			case 9:// baidu api
				className = "com.fennelin.ecom.mads.adapters.BdApiInterstitialAdapter";
				break;
			case 10:// mvad
				className = "com.fennelin.ecom.mads.adapters.MvadInterstitialAdapter";
				break;
			case 11:// domob
				className = "com.fennelin.ecom.mads.adapters.DomobInterstitialAdapter";
				break;
			case 12:// 芒果
				className = "com.fennelin.ecom.mads.adapters.MogoInsterstitialAdatper";
				break;
			case 13://有米
				className = "com.fennelin.ecom.mads.adapters.YouMiInsterstitialAdapter";
				break;
			default:
				return unsupportedAdapter(ration);
		}

		if (!TextUtils.isEmpty(className)) {
			try {
				Class<?> adapterClass = Class.forName(className);
				if (adapterClass != null) {
					Constructor<?> constructor = adapterClass.getConstructor(
							Context.class, RandomInterstitialAdBean.class);
					if (constructor != null)
						return (InterstitialAdAdapter) constructor.newInstance(
								context, ration);
				}
			} catch (Exception e) {
				// Only Exception is caught; Errors raised while loading or building the class
				// propagate through the declared Throwable.
				e.printStackTrace();
			}
		}
		return unsupportedAdapter(ration);
	}

	public void setRandomInterstitialAdListener(
			InterstitialAdSwitchListener randomInterstitialAdListener) {
		adSwitchListener = randomInterstitialAdListener;
	}

	private static InterstitialAdAdapter unsupportedAdapter(
			RandomInterstitialAdBean ration) {
		LogUtils.w("InterstitialAdAdapter",
				"Unsupported RandomAd id: " + ration.getId());
		return null;
	}

	public abstract void loadAd();

	public abstract void showAd(Context context);

	public abstract void destroy();

	/**
	 * Default answers for adapters that track no showing state or cannot be dismissed.
	 */
	public boolean isShowing() {
		return false;
	}
	
	public boolean dismiss() {
		return false;
	};
}
