/*
 * Loads an interstitial ad from the ad server and shows it either full screen in its own activity
 * or as a 300x250 popup over an Activity. The constructor checks the publisher id and stores its
 * two numeric parts and a size style in the server settings. loadAd builds the request URL from
 * them and hands it to an AdServerAccess task, which reports back through processResponse or
 * processError. processResponse reads the control flags and the ad contents, sets the ready flag
 * and notifies the listener. show acts only once ready, and clicks are reported with the publisher
 * parts appended.
 */
package com.fennelin.ecom.mads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;

import com.fennelin.ecom.mads.util.ClickUrlTask;
import com.fennelin.ecom.mads.util.CrashHandler;
import com.fennelin.ecom.mads.util.ExceptionReporter;
import com.fennelin.ecom.mads.util.LogUtils;
import com.fennelin.ecom.mads.util.SDKUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插屏广告对象
 * 
 */
public class InterstitialAd implements Ad, AdResponseHandler, AdWebView.AdClickListener {
	private String					         userAgent;
	private Context					         context;
	private AdServerAccess			     serverAccess;
	private AdServerSettings		     adSettings;
	private AdSize					         adSize			= AdSize.FULL_SCREEN;	                             // 默认弹全屏
	private AdListener				       adListener;
	/**
	 * Set only in processResponse; read by isReady and show.
	 */
	private volatile boolean       ready			= false;
	/**
	 * Guarded by lock through isLoading and setLoading; set before a request and cleared in
	 * processResponse and processError.
	 */
	private boolean               loading		= false;
	private Lock					           lock			= new ReentrantLock();
	private String					         publisherUid;
	private String					         slotId;
	private String					         ideaId		
	                                    = "";
	
	/**
	 * Read from carouselInterval for 300x250 ads and passed to the popup; it stays 0 if the server
	 * never sends it.
	 */
	private int autoSwitchInterval;
	
	private AdPopupWindow popup;
	
	/**
	 * The non-empty content strings from a response's ad array.
	 */
	private ArrayList<String> adContents; 
	
	public enum AdSize {
		FULL_SCREEN, SIZE_300x250
	}

	/**
	 * <p>
	 * 构造插屏广告控件
	 * 
	 * @param context
	 * @param adSize
	 * @param publisherId
	 */
	public InterstitialAd(Context context, AdSize adSize, String publisherId) {
		//初始化全局context
	  AdGlobals.appContext = context.getApplicationContext();
	  //异常捕捉初始化
  	CrashHandler.init();
	  
		// With a non-Activity context, construction stops here and leaves adSettings null, so a
		// later loadAd reports failure through processError instead of sending a request.
		if (!(context instanceof Activity)) {
			LogUtils.i("InterstitialAd", "AdView was initialized with a Context that wasn't an Activity.");
			return;
		}
		if (null == publisherId) {
		  LogUtils.i("InterstitialAd", "请传入publisherId");
			throw new IllegalArgumentException("请传入publisherId");
		} else {
			//判断publisherId格式 "^\d{1,}_\d{1,}$"
			if (!publisherId.matches("^\\d{1,}_\\d{1,}$")){
				LogUtils.i("InterstitialAd", "publisherId格式出错，请确认publisherid"+publisherId);
				throw new IllegalArgumentException("publisherId格式出错，请确认publisherid");
			}
		}
		this.context = context;
		//reset context
		if (null == SDKUtils.getContext())
			SDKUtils.setContext(context);
		userAgent = SDKUtils.getUserAgent();
		this.adSettings = new AdServerSettings();
		//拆分publisherUid,slotId
		String[] datas = publisherId.split("_");
		ExceptionReporter.setPublisherId(publisherId);
		this.publisherUid = datas[0];
		this.slotId = datas[1];
		//记录publisher uid,slot id等信息
		this.adSettings.addSetting("muid", publisherUid);
		this.adSettings.addSetting("mmid", slotId);

		if (null != adSize)
			this.adSize = adSize;
		
		switch (this.adSize) {
		case FULL_SCREEN: {// 弹全屏
			this.adSettings.addSetting("sty", "3");
			break;
		}
		case SIZE_300x250: {// 弹中屏
		  this.adSettings.addSetting("sty", "6");
			break;
		}
		}
	}
	
	/**
	 * <p>
	 * 显示插屏广告时候唯一标识
	 * 
	 * @param ideaId
	 */
	public void setIdeaId(String ideaId){
		this.ideaId = ideaId;
	}

	@Override
	public boolean isReady() {
		return this.ready;
	}
	
	@Override
	public void loadAd() {
		this.requestAd(null);
	}

	protected void requestAd(AdRequest request) {
		// A second load while one is pending is ignored. Only processResponse and processError
		// clear loading, which is why both failure branches below go through processError.
		if (isLoading()) {
			LogUtils.i("InterstitialAd", "loadAd called while the ad is already loading.");
			return;
		}
		setLoading(true);
		
		if (null == this.adSettings) {
			LogUtils.w("InterstitialAd", "InterstitialAd has no settings.");
			this.processError("InterstitialAd has no settings.", new IllegalStateException("InterstitialAd has no settings"));
		} else {
			// 添加请求数据
			if (null != request) {
				Map map = request.getRequestMap();
				this.adSettings.addSettings(map);
			}

			// 检查网络状况
			if (SDKUtils.isOnline()) {
				// The request carries the settings URL plus the SDK version and the current
				// ideaId, so setIdeaId must be called before loadAd for its value to be sent.
				String requestStr = this.adSettings.getRequestUrl() + "&cfgv=" + SdkInfo.getVersion() + "&ideaid=" + this.ideaId;
				
				LogUtils.i("InterstitialAd", "START AdServer request");
				
				// A new task is made for each request, and stopLoading cancels only the latest
				// one.
				serverAccess = new AdServerAccess(this.userAgent, this);
				serverAccess.execute(new String[] { requestStr });
			} else {
				LogUtils.i("InterstitialAd", "No network connection - not requesting ads.");
				this.processError("No network connection.", new Exception("No network connection"));
			}
		}
	}

	@Override
	public void setAdListener(AdListener listener) {
		this.adListener = listener;
	}

	@Override
	public AdListener getAdListener() {
		return this.adListener;
	}

	@Override
	public void stopLoading() {
		if (null != this.serverAccess) {
			this.serverAccess.cancel(true);
		}
	}
	
	public int getAutoSwitchInterval(){
		return this.autoSwitchInterval;
	}

	protected boolean isLoading() {
		this.lock.lock();
		try {
			return this.loading;
		} finally {
			this.lock.unlock();
		}
	}

	protected void setLoading(boolean loading) {
		this.lock.lock();
		try {
			this.loading = loading;
		} finally {
			this.lock.unlock();
		}
	}
	
	/**
	 * 显示插屏广告
	 */
	public void show() {
		show(this.context);
	}
	
	/**
	 * 显示插屏广告
	 * 
	 * @param context
	 */
	public void show(Context context){
	  // Does nothing until a response has stored content; a null context falls back to the
	  // constructor's.
	  if(this.isReady()){
	    //重置context
    	if (null == context)
    	    context = this.context;
    	switch(this.adSize){
			case FULL_SCREEN://弹全屏
				// A full-screen ad opens its own activity, while 300x250 uses a popup over the
				// decor view of an Activity.
				AdActivity.launchAdActivity(context, this);
				break;
		  case SIZE_300x250://弹中屏
			  // the popup needs an Activity's window; another context shows it over this ad's Activity
			  if (!(context instanceof Activity))
				  context = this.context;
			  // The popup receives the stored contents and the server-sent interval.
			  popup = new AdPopupWindow(context, this, getAdContent(), this.autoSwitchInterval);
			  popup.showAtLocation(((Activity)context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				break;
    	}
	  }
	}
	
	/**
	 * <p>
	 *是否有插屏广告显示
	 * 
	 * @return
	 */
	public boolean isShowing(){
  		if (popup != null)
  			return popup.isShowing();
  		return false;
  	
	}
	
	/**
	 * <p>
	 * 关闭中屏广告
	 */
	public void dismiss(){
  		if (popup != null && popup.isShowing()){
  			popup.dismiss();
  		}
	}
	
	/**
	 * <p>
	 * 设置广告内容
	 * 
	 * @param adContents
	 */
	public void setAdContent(ArrayList<String> adContents){
		lock.lock();
		try {
			this.adContents = adContents;
		} finally {
			this.lock.unlock();
		}
		
	}
	
	/**
	 * <p>
	 * 获取广告内容
	 * 
	 * @return
	 */
	public ArrayList<String> getAdContent(){
		lock.lock();
		try {
			return this.adContents;
		} finally {
			this.lock.unlock();
		}
		
	}

	@Override
	public void processResponse(String response) {
		this.setLoading(false);
		// Ready only once this response has stored content; a failure leaves nothing to show.
		this.ready = false;
		if (null != response && response.length() > 0) {
			try {
				org.json.JSONObject responseJson = new org.json.JSONObject(response);

				// ctl holds the crash-report switch, and depending on size either the carousel
				// interval or the full-screen timer duration.
				if (responseJson.opt("ctl")!= null) {
					org.json.JSONObject ctl = responseJson.getJSONObject("ctl");
					if (ctl != null) {
						if (null != ctl.opt("reportbug")) {
							// 异常上报
							ExceptionReporter.getInstance().setEnabled(
									ctl.getBoolean("reportbug"));
						}
						if (this.adSize == AdSize.SIZE_300x250) {
							// A non-numeric carouselInterval is logged and the previous interval
							// is kept.
							if (ctl.opt("carouselInterval")!= null) {
								try {
									this.autoSwitchInterval = Integer
											.parseInt(ctl.getString(
													"carouselInterval").trim()) ;
								} catch (NumberFormatException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						} else if (this.adSize == AdSize.FULL_SCREEN) {
							if (ctl.opt("cis")!= null) {
								FullScreenConfig.timer.setDuration(ctl.getInt("cis"));
							}
						}
					}
				}
				
				// getString throws if ad is missing, and the outer catch turns that into
				// processError.
				String adInfo = responseJson.getString("ad");
				if(!TextUtils.isEmpty(adInfo)){
					try {
						// An item's content is kept only if non-empty, so 3 items with one empty
						// content give 2 entries.
						JSONArray ads = new JSONArray(adInfo);
						if (ads != null && ads.length() > 0){
							ArrayList<String> contents = new ArrayList<String>();  
							int totalAds = ads.length();
							for(int i = 0; i < totalAds; i++){
								JSONObject adItem = ads.getJSONObject(i);
								String content = adItem.getString("content");
								if(!TextUtils.isEmpty(content)){
									contents.add(content);
								}
							}
							this.setAdContent(contents);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// an item without content leaves no ad, not the previous one
						this.setAdContent(null);
					}
				}
				// Ready needs at least one stored content; otherwise the listener receives
				// onFailedToReceiveAd.
				this.ready = this.getAdContent() != null && this.getAdContent().size() > 0;
				if (null != this.adListener && this.ready){
					this.adListener.onReceiveAd(this);
				}else if (null != this.adListener){
					this.adListener.onFailedToReceiveAd(this);
				}
			

			} catch (JSONException e) {
				// Malformed JSON is logged with the raw response, reported, and ends as a failed
				// load.
				LogUtils.e("InterstitialAd", response, e);
				ExceptionReporter.getInstance().report(e);
				this.processError("[Interstitial] json format error!", e);
			}
		} else {// 没有广告
			// A null or empty response counts as no ad: loading was cleared above and ready stays
			// false.
			if (null != this.adListener) {
				this.adListener.onFailedToReceiveAd(this);
			}
		}

	}

	@Override
	public void processError(String msg, Throwable t) {
		// Clears loading so that the next loadAd can run.
		this.setLoading(false);
		if (null != this.adListener) {
			this.adListener.onFailedToReceiveAd(this);
		}
	}

	@Override
	public void onClick(String url) {
		// 触发点击事件
		if (null != this.adListener) {
			this.adListener.onClick(this);
		}
		// 点击计费逻辑
		StringBuilder urls = new StringBuilder();
		urls.append(url);
		// For publisher id 123_45, a click url u is sent as u&view=2&muid=123&mmid=45.
		urls.append("&view=2").append("&muid=").append(this.publisherUid).append("&mmid=").append(this.slotId);
		// The charge request goes through ClickUrlTask after the listener's onClick has run.
		new ClickUrlTask().execute(new String[] { urls.toString() });
		LogUtils.d("InterstitialAd", "[charge] " + urls.toString());

	}
}
