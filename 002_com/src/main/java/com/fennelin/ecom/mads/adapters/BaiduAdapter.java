/*
 * Shows a Baidu banner inside an AdViewWrapper and turns Baidu AdViewListener callbacks into
 * layout and statistics actions. handle builds the wrapper and SDK view and pushes them into the
 * layout. onAdReady makes the wrapper visible and resets rollover, while onAdFailed removes it and
 * asks the layout to roll over to the next ration. onAdShow and onAdClick record counts and notify
 * the layout's listener. The app sid and secret are reapplied from the ration after a failure, a
 * show and a click.
 */
package com.fennelin.ecom.mads.adapters;

import android.app.Activity;
import android.view.View;

import com.baidu.mobads.AdViewListener;
import com.fennelin.ecom.mads.AdRation;
import com.fennelin.ecom.mads.AdSwitchLayout;
import com.fennelin.ecom.mads.AdTargeting;
import com.fennelin.ecom.mads.AdViewWrapper;
import com.fennelin.ecom.mads.util.LogUtils;
import com.fennelin.ecom.mads.util.StatisticsManager;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * 百度广告适配器
 */
public class BaiduAdapter extends AdSwitchAdapter implements AdViewListener {
    /**
     * Container pushed into the layout; onAdFailed removes it only while the layout is still its
     * parent.
     */
    private com.fennelin.ecom.mads.AdViewWrapper adWrapper;
    /**
     * Kept so that onAdFailed and destroy can detach this adapter as the view's listener.
     */
    private com.baidu.mobads.AdView adView;

    public BaiduAdapter(AdSwitchLayout adSwitchLayout, AdRation ration) {
        super(adSwitchLayout, ration);
        LogUtils.d("BaiduAdapter", "Create BaiduAdapter");
    }

    public void handle(boolean flag) {
        // Nothing is built if the layout or its activity has already been collected.
        AdSwitchLayout adSwitchLayout = layoutRef.get();

        if (null == adSwitchLayout) {
            return;
        }

        Activity activity = adSwitchLayout.activityReference.get();
        if (null == activity) {
            return;
        }

        adWrapper = new AdViewWrapper(activity, this);

        android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);

        adWrapper.setTag("baidusdk");
        
        // The sid and secret come from the ration's key and charge id and are set on the activity
        // before the SDK view is constructed.
        com.baidu.mobads.AdView.setAppSid(activity, ration.getKey());
        com.baidu.mobads.AdView.setAppSec(activity, ration.getChargeId());

        com.baidu.mobads.AdView view = new com.baidu.mobads.AdView(activity);
        view.setListener(this);
        adView = view;
        adWrapper.addView(view, layoutparams);
        adSwitchLayout.pushSubView(adWrapper);
        // A true flag schedules the next rotation, but only when the layout reports a window.
        if (flag && adSwitchLayout.isHasWindow())
            adSwitchLayout.rotateThreadedDelayed();
    }

	/**
	 * The video callbacks are empty, so they produce no statistics and no listener calls.
	 */
	@Override
	public void onVideoStart() {
		
	}

	@Override
	public void onVideoFinish() {
		
	}

	@Override
	public void onVideoClickAd() {
		
	}

	@Override
	public void onVideoClickReplay() {
		
	}

	@Override
	public void onVideoClickClose() {
		
	}

	@Override
	public void onVideoError() {
		
	}

    static {
        // Runs once, when the class is initialized, copying AdTargeting values into Baidu
        // AdSettings; targeting changed after that is not picked up by this block. Empty hobby or
        // keyword sets are skipped, and a gender other than MALE or FEMALE leaves the sex unset.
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
    
    /**
     * Ignored after destroy. Detaches this adapter from the view so it gets no more callbacks from
     * it, and records a failure with type argument 2. It then removes the wrapper and hands the
     * ration to rollover so the layout can try another source.
     */
    public void onAdFailed(String s) {
        if (destroyed) {
            return;
        }

        if (adView != null) {
            adView.setListener(null);
        }

        if (null != ration) {
        	StatisticsManager.incrementFailTimes(
                    ration.getId(), 2, ration.getPublisherId());
            StatisticsManager.save();
        }

        LogUtils.d("BaiduAdapter", s);

        AdSwitchLayout adSwitchLayout = layoutRef.get();

        if (null == adSwitchLayout) {
            return;
        }

        // removeView is called only while the wrapper is a direct child of this layout.
        if (adWrapper.getParent() == adSwitchLayout) {
            adSwitchLayout.removeView(adWrapper);
        }

        Activity activity = adSwitchLayout.activityReference.get();
        if (null == activity) {
            return;
        }

        if (null != ration) {
            com.baidu.mobads.AdView.setAppSid(activity, ration.getKey());
            com.baidu.mobads.AdView.setAppSec(activity, ration.getChargeId());

        }

        LogUtils.d("BaiduAdapter", "fetch ad error, and invoke rollvoer()." + s);
        adSwitchLayout.rollover(ration);
    }

    @Override
	public void onAdReady(com.baidu.mobads.AdView adView) {
		if (destroyed) {
            return;
        }

        AdSwitchLayout adSwitchLayout = layoutRef.get();

        if (null == adSwitchLayout) {
            return;
        }
        adWrapper.setVisibility(View.VISIBLE);
        adSwitchLayout.resetRollover();
        
	}

	@Override
	public void onAdShow(JSONObject d) {
        AdSwitchLayout adSwitchLayout = layoutRef.get();

        if (null == adSwitchLayout) {
            return;
        }

        // Passes the wrapper and 0L to removeViews, the same pair FennelinAdapter uses when its ad
        // shows.
        adSwitchLayout.removeViews(adWrapper, 0L);
        if (null != ration) {
            StatisticsManager.incrementShowTimes(
                    ration.getId(), 2, ration.getPublisherId());
            StatisticsManager.save();
        }

        if (null != adSwitchLayout.getAdSwitchListener()) {
            adSwitchLayout.getAdSwitchListener().onShowAd();
        }
        
        LogUtils.d("BaiduAdapter", "广告展示" );

        Activity activity = adSwitchLayout.activityReference.get();
        if (null == activity) {
            return;
        }

        if (null != ration) {
            com.baidu.mobads.AdView.setAppSid(activity, ration.getKey());
        	com.baidu.mobads.AdView.setAppSec(activity, ration.getChargeId());
        }
	}
	
    @Override
	public void onAdClick(JSONObject d) {
		if (null != ration) {
            StatisticsManager.incrementClickTimes(
                    ration.getId(), 2, ration.getPublisherId());
            StatisticsManager.save();
        }

        AdSwitchLayout adSwitchLayout = layoutRef.get();

        if (null == adSwitchLayout) {
            return;
        }

        if (null != adSwitchLayout.getAdSwitchListener()) {
            adSwitchLayout.getAdSwitchListener().onClick();
        }

        Activity activity = adSwitchLayout.activityReference.get();
        if (null == activity) {
            return;
        }

        if (null != ration) {
        	com.baidu.mobads.AdView.setAppSid(activity, ration.getKey());
        	com.baidu.mobads.AdView.setAppSec(activity, ration.getChargeId());

        }
	}

    @Override
	public void onAdSwitch() {
        AdSwitchLayout adSwitchLayout = layoutRef.get();
        if (null == adSwitchLayout) {
            return;
        }

        if (null != adSwitchLayout.getAdSwitchListener()) {
            adSwitchLayout.getAdSwitchListener().onReceiveAd();
        }

        LogUtils.d("BaiduAdapter", "广告接收");
	}
	
    /**
     * Sets destroyed first so later onAdFailed and onAdReady calls return early, then detaches and
     * drops the view; adWrapper is kept.
     */
    public void destroy() {
        destroyed = true;
        super.destroy();

        if (null != adView) {
            adView.setListener(null);
            adView = null;
        }
    }

}
