/*
 * Loads and shows a Baidu interstitial for a RandomInterstitialAdBean, forwarding SDK events to
 * adSwitchListener. Shows, failures and clicks are counted with type argument 6. loadAd must run
 * before showAd: it sets the app sid and secret, builds a fresh SDK ad, registers the listener and
 * starts loading. showAd displays the ad only once the SDK reports it ready, and destroy drops the
 * ad so later showAd calls return early.
 */
package com.fennelin.ecom.mads.adapters;

import android.app.Activity;
import android.content.Context;

import com.fennelin.ecom.mads.AdTargeting;
import com.fennelin.ecom.mads.RandomInterstitialAdBean;
import com.fennelin.ecom.mads.util.LogUtils;
import com.fennelin.ecom.mads.util.StatisticsManager;

import java.util.Calendar;

public class BaiduInterstitialAdapter extends InterstitialAdAdapter {

	/**
	 * Null until loadAd and again after destroy; each loadAd call replaces it.
	 */
	private com.baidu.mobads.InterstitialAd baiduAd;
	private Context context;
	private RandomInterstitialAdBean ration;

	public BaiduInterstitialAdapter(Context context, RandomInterstitialAdBean ration) {
		this.context = context;
		this.ration = ration;
		LogUtils.d("BaiduInterstitialAdapter", "Create BaiduInterstitialAdapter");
	}

	@Override
	public void loadAd() {
		
		LogUtils.d("BaiduInterstitialAdapter", "load ad.");
        com.baidu.mobads.InterstitialAd.setAppSid(context, ration.getKey());
    	// The secret here comes from the bean's landing page field, not from a charge id as in the
    	// banner adapter.
    	com.baidu.mobads.InterstitialAd.setAppSec(context, ration.getLandingPage());
    	baiduAd = new com.baidu.mobads.InterstitialAd(context, com.baidu.mobads.AdSize.VideoSwitch, null);
    	
    	// Registered before loadAd is called, so any event fired from that call reaches this
    	// listener.
    	baiduAd.setListener(new com.baidu.mobads.InterstitialAdListener() {
			@Override
			public void onAdReady() {
				LogUtils.d("BaiduInterstitialAdapter", "onAdReady");
				if(null != adSwitchListener){
					adSwitchListener.onReceiveAd();
				}
			}
			
			@Override
			public void onAdPresent() {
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
			public void onAdFailed(String arg0) {
		        if (null != ration) {
		            StatisticsManager.incrementFailTimes(
		                    ration.getId(), 6, ration.getPublisherId());
		            StatisticsManager.save();
		        }
				
				LogUtils.d("BaiduInterstitialAdapter", "onAdFailed" + arg0);
				if (null != adSwitchListener) {
					adSwitchListener.onFailedToReceiveAd();
				}
			}
			
			@Override
			public void onAdDismissed() {
				LogUtils.d("BaiduInterstitialAdapter", "onAdDismissed");
				if(null != adSwitchListener){
					adSwitchListener.onAdDismiss();
				}
			}
			
			@Override
			public void onAdClick(com.baidu.mobads.InterstitialAd arg0) {
				 if (null != ration) {
			            StatisticsManager.incrementClickTimes(
			                    ration.getId(), 6, ration.getPublisherId());
			            
			            StatisticsManager.save();
			     }
				LogUtils.d("BaiduInterstitialAdapter", "onAdClick");
	            if (null != adSwitchListener) {
	            	adSwitchListener.onClick();
	            }

			}
		});
    	
    	baiduAd.loadAd();
	}

	@Override
	public void showAd(Context activity) {
		if(null == baiduAd){
			LogUtils.d("BaiduInterstitialAdapter", "Ad is not ready, please load ad first!！");
			return;
		}
		if(baiduAd.isAdReady()){
			baiduAd.showAd((Activity) activity);
		}
		LogUtils.d("BaiduInterstitialAdapter", "show ad.");
		
	}

	@Override
	public void destroy() {
		if (null != baiduAd) {
			baiduAd.setListener(null);
			baiduAd = null;
		}
	}

	static{
		 // Copies AdTargeting into the shared Baidu AdSettings once, at class initialization, as
		 // BaiduAdapter does. Each class applies the values current when it is first initialized.
		 if(null != AdTargeting.getBirthday()) {
	        			java.util.Calendar calendar = Calendar.getInstance();
	        	        calendar.setTime(AdTargeting.getBirthday());
	            com.baidu.mobads.AdSettings.setBirthday(calendar);
	        }
	        if(null != AdTargeting.getCity() ) {
	            com.baidu.mobads.AdSettings.setCity(AdTargeting.getCity());
	        }
	        if(null != AdTargeting.getHobbies() && AdTargeting.getHobbies().size() > 0 ) {
	        	java.util.Set<String> hobSet = AdTargeting.getHobbies();
	        	com.baidu.mobads.AdSettings.setHob(hobSet.toArray(new String[hobSet.size()]));
	        }
	        if(null != AdTargeting.getKeywords() && AdTargeting.getKeywords().size() > 0 ){
	        	java.util.Set<String> keySet = AdTargeting.getKeywords();
	        	com.baidu.mobads.AdSettings.setKey(keySet.toArray(new String[keySet.size()])); 
	        }
	        if(null != AdTargeting.getGender() ) {
	        	if(AdTargeting.getGender() == AdTargeting.Gender.MALE)
	        		com.baidu.mobads.AdSettings.setSex(com.baidu.mobads.AdSettings.Sex.MALE );
	        	else if(AdTargeting.getGender() == AdTargeting.Gender.FEMALE)
	        		com.baidu.mobads.AdSettings.setSex(com.baidu.mobads.AdSettings.Sex.FEMALE );
	        }
	        if(null != AdTargeting.getZip() ) {
	            com.baidu.mobads.AdSettings.setZip(AdTargeting.getZip());
	        }
	    }
}
