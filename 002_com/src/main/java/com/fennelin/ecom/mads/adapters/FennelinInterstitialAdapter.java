/*
 * Wraps the library's InterstitialAd for a RandomInterstitialAdBean. loadAd creates a 300x250 ad
 * keyed by the bean's key, starts loading and forwards every listener event to adSwitchListener.
 * Shows, failures and clicks are counted with type argument 6. showAd, isShowing and dismiss all
 * treat an unloaded ad as absent.
 */
package com.fennelin.ecom.mads.adapters;

import android.content.Context;

import com.fennelin.ecom.mads.Ad;
import com.fennelin.ecom.mads.AdListener;
import com.fennelin.ecom.mads.InterstitialAd;
import com.fennelin.ecom.mads.RandomInterstitialAdBean;
import com.fennelin.ecom.mads.util.StatisticsManager;

public class FennelinInterstitialAdapter extends InterstitialAdAdapter {

	private Context context;
	private RandomInterstitialAdBean ration;
	InterstitialAd fennelinAd;

	@Override
	public void loadAd() {
		fennelinAd = new InterstitialAd(context, InterstitialAd.AdSize.SIZE_300x250, ration.getKey());
		fennelinAd.setIdeaId(ration.getAdId());
		fennelinAd.loadAd();
		fennelinAd.setAdListener(new AdListener() {
			
			@Override
			public void onShowAd() {
		        if (null != ration) {
		            StatisticsManager.incrementShowTimes(
		                    ration.getId(), 6, ration.getPublisherId());
		            StatisticsManager.save();
		        }
		        if (null != adSwitchListener) {
		        	adSwitchListener.onShowAd();
		        }
			}
			
			@Override
			public void onReceiveAd(Ad ad) {
				if(null != adSwitchListener){
					adSwitchListener.onReceiveAd();
				}
			}
			
			@Override
			public void onFailedToReceiveAd(Ad ad) {
		        if (null != ration) {
		            StatisticsManager.incrementFailTimes(
		                    ration.getId(), 6, ration.getPublisherId());
		            StatisticsManager.save();
		        }
		        
				if(null != adSwitchListener){
					adSwitchListener.onFailedToReceiveAd();
				}
			}
			
			@Override
			public void onClick(Ad ad) {
		        if (null != ration) {
		            StatisticsManager.incrementClickTimes(
		                    ration.getId(), 6, ration.getPublisherId());
		            
		            StatisticsManager.save();
		        }
	            if (null != adSwitchListener) {
	            	adSwitchListener.onClick();
	            }
			}

			@Override
			public void onAdDismiss(Ad ad) {
				if(null != adSwitchListener){
					adSwitchListener.onAdDismiss();
				}
			}
		});
		
	}
	
	public FennelinInterstitialAdapter(Context context, RandomInterstitialAdBean ration) {
		this.context = context;
		this.ration = ration;
	}

	@Override
	public void showAd(Context activity) {
		if(null != fennelinAd && fennelinAd.isReady()){
			fennelinAd.show(activity);
		}
	}

	@Override
	public void destroy() {
		
	}
	
	@Override
	public boolean isShowing(){
		if( null!= fennelinAd){
			return fennelinAd.isShowing();
		}else return false;
	}

	@Override
	public boolean dismiss(){
		if( null != fennelinAd && fennelinAd.isShowing() ){
			fennelinAd.dismiss();
			return true;
		}
		return false;
	}

}
