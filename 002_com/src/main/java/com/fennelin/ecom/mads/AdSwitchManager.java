/*
 * Chooses which ad ration serves one publisher slot. fetchConfig reads a JSON config from
 * SharedPreferences, or from the ad server when that copy is missing or expired. parseConfig and
 * parseRations then build a sorted ration list and a total weight, and ready becomes true once
 * that list is non-empty. getRation picks by a weighted random draw; in eCPM mode it instead
 * returns the list head while fetchPlatformSortInfo reorders the list in the background from a
 * server ranking. The rollover list is a copy from which failing rations are removed one by one,
 * and the synchronized methods guard the state both threads share.
 */
package com.fennelin.ecom.mads;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fennelin.ecom.mads.util.ExceptionReporter;
import com.fennelin.ecom.mads.util.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdSwitchManager {
	/**
	 * Shared by every instance; only getRation's weighted draw uses it.
	 */
	private static final Random random = new Random();
	/**
	 * Static, so one expiry applies to all instances; the default 1800000 ms is 30 minutes, and
	 * applyControl can overwrite it from any instance's config.
	 */
	private static long configExpireMillis = 1800000L;
	/**
	 * Held weakly so the manager does not keep the Context alive; fetchConfig does nothing once it
	 * has been cleared.
	 */
	private WeakReference<Context> contextRef;

	/**
	 * @category 轮播间隔
	 */
	private int switchSeconds = 30; 

	/**
	 * @category 总权重
	 */
	private volatile double totalWeight = 0;

	/**
	 * @category 广告位id
	 */
	public String publisherId;  //广告位ID        

	/**
	 * @category 广告集合
	 */
	private List<AdRation> rations; //广告数据集合

	/**
	 * @category 轮询广告集合
	 */
	private List<AdRation> rollovers;

	/**
	 * @category 平台切换模式 1 ecpm模式; 0 权重模式
	 */
	private int switchMode = 0; 

	/**
	 * @category 是否准备完毕
	 * @category 用于确认是否加载到广告数据配置文件
	 */
	private volatile boolean ready = false; 

	/**
	 * @category 版本号
	 */
	private static String version = "";

	/**
	 * @category eCPM排序是否挂起
	 */
	private boolean ecpmSortPending = true; //需要重新请求eCPM标志位

	/**
	 * @category 是否正在获取eCPM排序信息
	 */
	private volatile boolean loading;

	/**
	 * Only stores its arguments; no rations exist and isReady stays false until fetchConfig has
	 * run and parsed at least one usable ration.
	 */
	public AdSwitchManager(WeakReference<Context> context,String publisherId) {
		LogUtils.i("AdSwitchManager", "Creating AdSwitchManager...");
		this.contextRef = context;
		this.publisherId = publisherId;
	}

	/**
	 * 设置广告配置信息的失效时间
	 * 
	 * @param expireMillis 过期时间间隔(ms) 设置为-1则每次都重新获取
	 */
	public static void setConfigExpireMillis(long expireMillis) {
		// A value of -1 makes fetchConfig skip the cache check and download on every call; any
		// other value is added to the stored timestamp.
		configExpireMillis = expireMillis;
	}

	public boolean isReady() {
		return ready;
	}

	public int getSwitchSeconds() {
		return switchSeconds;
	}

	public void setSwitchSeconds(int switchSeconds) {
		this.switchSeconds = switchSeconds;
	}

	/**
	 * Returns null before any config is parsed. Otherwise it picks in one of two ways: the list
	 * head while an eCPM reorder is pending, or a weighted random draw.
	 */
	public synchronized AdRation getRation() {
		//如果广告数据不存在
		if (rations == null || rations.isEmpty()) {
			return null;
		}
		AdRation ration = null;
		// eCPM mode is used only while ecpmSortPending is true; fetchPlatformSortInfo clears that
		// flag on entry and sets it again only after a successful reorder, so failed fetches fall
		// back to the weighted draw.
		if (switchMode == 1 && ecpmSortPending) {
			LogUtils.i("AdSwitchManager", "getRation SWITCH_MODE_ECPM");
			if(rations != null && rations.size() > 0) {
				// The ranking request runs off the calling thread; this call does not wait for it,
				// so the reorder only affects later calls.
				new AsyncTaskEx<String, Void, Void>(){
					@Override
					protected Void doInBackground(String... params) {
						fetchPlatformSortInfo();
						return null;
					}
				}.execute("");

				// The head of the list is the highest ranked ration after the last reorder, or the
				// first after parseRations' own sort.
				ration = rations.get(0);
				LogUtils.i("AdSwitchManager", "getRation"+ration.toString());
				return ration;
			}
			return null;

		}else{
			LogUtils.i("AdSwitchManager", "getRation not SWITCH_MODE_ECPM");

			// Weighted draw: with weights 3 and 1, totalWeight is 4; a dart of 3.5 gives sums 3
			// (below) and then 4 (at least 3.5), so the second ration is chosen, and any dart up
			// to 3 picks the first.
			double dart = random.nextDouble() * totalWeight;        
			double sum = 0;	

			LogUtils.d("AdSwitchManager", "Dart is <" + dart + "> of <" + totalWeight + ">");	        	        
			// If rounding leaves every sum below the dart, the loop ends on the last ration, so a
			// non-empty list never yields null here.
			for (AdRation candidate : rations) {
				ration = candidate;
				sum += ration.getWeight();

				if (sum >= dart) {
					break;
				}
			}
		}
		if (LogUtils.isDebug() && ration != null) {
			LogUtils.d("AdSwitchManager", ration.getName() + " provide service, and weight is " + ration.getWeight());
		}

		return ration;
	}

	/**
	 * @category 轮询下一个广告
	 */
	public synchronized AdRation nextRollover(AdRation ration) {
		if (null == rollovers) {
			return null;
		}
		LogUtils.i("AdSwitchManager", "getRollover " + Arrays.toString(rollovers.toArray()));
		// Removal uses AdRation equality, and ration must be non-null because its id and name are
		// logged. The first ration still left becomes the replacement, or null once every ration
		// has been removed.
		rollovers.remove(ration);
		LogUtils.i("AdSwitchManager", "remove " + ration.getId() + " ---- " + Arrays.toString(rollovers.toArray()));
		AdRation newRation = null;

		for (AdRation candidate : rollovers) {
			newRation = candidate;
			break;
		}

		if (null != newRation) {
			LogUtils.d("AdSwitchManager", "[Rollover] " + ration.getName() + " hanppen error, and " + newRation.getName() + " provide service");
		}
		LogUtils.i("AdSwitchManager", "return " + newRation);
		return newRation;
	}

	/**
	 * @category 重置轮询数据集合
	 */
	public synchronized void resetRollover() {
		LogUtils.i("AdSwitchManager", "resetRollover ");
		if(rollovers != null){
			rollovers.clear();
		}else{
			rollovers = new ArrayList<AdRation>();
		}
		// Requires rations to be set, which parseRations does just before calling this, so
		// rollovers becomes a full copy in the current ranked order.
		for (AdRation ration : rations) {
			rollovers.add(ration);
		}
		LogUtils.i("AdSwitchManager", "resetRollover " + Arrays.toString(rollovers.toArray()));
	}

	/**
	 * @category 获取eCPM排序信息
	 */
	public void fetchPlatformSortInfo() {
		// Cleared before any early return, so getRation stops launching new fetches until a
		// reorder succeeds.
		ecpmSortPending = false;
		if (rations == null || rations.size() == 0) {
			LogUtils.i("AdSwitchManager", " getPlatformSortInfo return  rationslist is null");
			return;
		}
		LogUtils.i("AdSwitchManager", "getPlatformSortInfo");
		// Skips the request while another fetch is in progress; the finally block clears the flag
		// on every path that gets past this check.
		if(loading){
			LogUtils.i("AdSwitchManager", "getPlatformSortInfo return isLoading");
			return;
		}
		
		HttpClient httpClient = new DefaultHttpClient();
		try {
			AdServerSettings settings = new AdServerSettings();
			settings.addSetting("sty", "2");
			if(null != publisherId){
				// When publisherId is non-null, its first two underscore-separated parts are sent
				// as separate parameters, so it must contain at least one underscore.
				String[] ids = publisherId.split("_");
				settings.addSetting("muid", ids[0]);
				settings.addSetting("mmid", ids[1]);
			}
			loading = true;
			
			// The current ids go to the server in list order, joined by semicolons.
			String url = settings.getRequestUrl() + "&ecpm=" + joinRationIds();
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);

			LogUtils.d("AdSwitchManager", response.getStatusLine().toString());
			LogUtils.i("AdSwitchManager", "getPlatformSortInfo response code = " + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					String jsonString = convertStreamToString(entity.getContent());
					LogUtils.i("AdSwitchManager", "getPlatformSortInfo jsonString  = " + jsonString);

					// An empty body ends the method early; the finally block still clears loading
					// and shuts down the client.
					if(TextUtils.isEmpty(jsonString)){
						return;
					}

					try {
						JSONObject json = new JSONObject(jsonString);
						// The ideaid value is attached to the ration with id 1, if that ration is
						// present, whatever order the server returns.
						if (json.opt("ideaid") != null) {
							String adId = json.getString("ideaid");
							if (!TextUtils.isEmpty(adId) && rations != null && rations.size() > 0) {
								AdRation ration = findRationById(1, rations);
								if (ration != null) {
									LogUtils.i("AdSwitchManager", "getPlatformSortInfo   ration.setAdId(adId)  = " + adId);
									ration.setAdId(adId);
								}
							}
						}

						//如果data里面的ecpm字段不为空进行排序
						if (json.opt("ecpm") != null) {
							String ecpmString = json.getString("ecpm");
							if(TextUtils.isEmpty(ecpmString)){
								return;
							}

							if(rations == null || rations.size() <= 0){
								return;
							}

							// The ecpm value is a semicolon list of ration ids in ranked order,
							// for example "4;1".
							String[] idArray = ecpmString.split(";");
							List<AdRation> sorted = new ArrayList<AdRation>();

							for (String id : idArray) {
								LogUtils.i("AdSwitchManager", "getPlatformSortInfo  id  = " + id);
								int adId = 0;
								try {
									// A non-numeric entry leaves adId at 0, so it is skipped by
									// the check below, as are ids with no matching ration and
									// repeated ids.
									adId = Integer.parseInt(id);
								} catch (NumberFormatException ex) {
									LogUtils.d("AdSwitchManager", "parse ecpm platform id error");
								}
								if (adId != 0) {
									AdRation ration = findRationById(adId, rations);
									if (ration != null && !sorted.contains(ration)) {
										sorted.add(ration);
									}
								}
							}
							
							if(sorted != null && sorted.size() > 0){
								// The ranked rations move to the front in server order and the
								// rest keep their relative order behind them: [1, 2, 4] with "4;1"
								// becomes [4, 1, 2]. Holding the lock keeps getRation and the
								// rollover methods from seeing the list halfway through the
								// change.
								synchronized (this) {
									LogUtils.i("AdSwitchManager", "getPlatformSortInfo  old  = " + Arrays.toString(rations.toArray()));
									rations.removeAll(sorted);
									rations.addAll(0,sorted);
									// Re-arming the flag makes the next getRation return the new
									// head and start another ranking fetch.
									ecpmSortPending = true;
									LogUtils.i("AdSwitchManager", "getPlatformSortInfo  new  = " + Arrays.toString(rations.toArray()));
								}
							}
						}

					} catch (JSONException e) {
						LogUtils.e("AdSwitchManager", "getPlatformSortInfo parse json", e);
					}

				}
			}else{
				LogUtils.w("AdSwitchManager", "getPlatformSortInfo error response code = " + response.getStatusLine().getStatusCode());
			}
		} catch (ClientProtocolException e) {
			LogUtils.e("AdSwitchManager", "Caught ClientProtocolException in getPlatformSortInfo()", e);
		} catch (IOException e) {
			LogUtils.e("AdSwitchManager", "Caught IOException in getPlatformSortInfo()", e);
		} finally{
			// Runs on every exit from the try, including the early returns on an empty body or
			// empty ecpm field.
			loading = false;
			httpClient.getConnectionManager().shutdown();
		}
	}

	private String joinRationIds() {
		StringBuilder sb = new StringBuilder();
		// For ids 1, 2 and 4 this yields "1;2;4", with no trailing separator.
		for (int i = 0; i < rations.size(); i++) {
			sb.append(rations.get(i).getId());
			if (i != rations.size() - 1) {
				sb.append(";");
			}
		}
		return sb.toString();
	}

	/**
	 * Linear scan that returns the first ration whose id matches, or null if none does.
	 */
	private static AdRation findRationById(int id, List<AdRation> rations) {
		for (AdRation ration : rations) {
			if (ration.getId() == id)
				return ration;
		}
		return null;
	}
	
	/**
	 * 获取服务器配置文件
	 */
	public void fetchConfig() {
		// Both this method and the ranking fetch make blocking network calls, so callers are
		// expected to run them off the main thread.
		Context context = contextRef.get();
		if (null == context) return;

		String jsonString;

		//提取本地存储的配置信息
		SharedPreferences preferences = context.getSharedPreferences(publisherId, Context.MODE_PRIVATE);
		// The SharedPreferences file is named after publisherId, so each slot caches its own
		// config; the timestamp reads -1 when none has been stored.
		jsonString = preferences.getString("config", null);        
		long timestamp = preferences.getLong("timestamp", -1);

		LogUtils.d("AdSwitchManager", "Prefs{" + publisherId + "}: {" + 
				"\"" + "config" + "\": \"" + jsonString + "\", " +
				"\"" + "timestamp" + "\": " + timestamp + 
		"}");

		//本地没有存储配置信息或已失效时重新获取
		if (null == jsonString 
				|| -1 == configExpireMillis 
				|| System.currentTimeMillis() >= timestamp + configExpireMillis) {
			// Downloads when nothing is cached, when expiry is -1, or when the cache is at least
			// configExpireMillis old: a config stored at time T with the 30-minute default is
			// fetched again from T plus 1800000 ms.
			LogUtils.i("AdSwitchManager", "Stored config info not present or expired, fetching fresh data");

			HttpClient httpClient = new DefaultHttpClient();			
			String baseUrl = "http://adm.adserver.example/adloopconfig";
			String paramUrl = baseUrl + "?publisher=" + publisherId + 
					"&ver=" + "2.3.3" + 
					"&ct=" + "1";
			HttpGet httpGet = new HttpGet(paramUrl);
			
			try {
				HttpResponse response = httpClient.execute(httpGet);
	
				LogUtils.d("AdSwitchManager", response.getStatusLine().toString());
	
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						//读取服务器传回的配置文件
						jsonString = convertStreamToString(entity.getContent());
	
						//将收到的配置和下载时间存入SharedPreferences
						SharedPreferences.Editor editor = preferences.edit();
						// The body is cached together with the download time and written
						// synchronously with commit, so the next call sees a fresh timestamp.
						editor.putString("config", jsonString);
						editor.putLong("timestamp", System.currentTimeMillis());
						editor.commit();
					}
				} else {
					// On a non-200 reply or an exception, jsonString keeps the cached value (even
					// if expired) or stays null, and that value is still parsed below.
					LogUtils.d("AdSwitchManager", "Can not estabish connection to server, check the network please!");
				}
			} catch (ClientProtocolException e) {
				LogUtils.e("AdSwitchManager", "Caught ClientProtocolException in fetchConfig()", e);
			} catch (IOException e) {
				LogUtils.e("AdSwitchManager", "Caught IOException in fetchConfig()", e);
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		} else {
			LogUtils.i("AdSwitchManager", "Using stored config data");
		}
		// Runs on every path, including when jsonString is null; parseConfig handles that case.
		parseConfig(jsonString);                
	}

	private String convertStreamToString(InputStream is) {
		// Decodes with the platform's default charset, using an 8192-character buffer.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line, including the last, gets a trailing newline; the JSON parser ignores
				// it.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			ExceptionReporter.getInstance().report(e);
			LogUtils.e("AdSwitchManager", "Caught IOException in convertStreamToString()", e);
			// A failed read returns null, which leads parseConfig to treat the config as unusable.
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				ExceptionReporter.getInstance().report(e);
				LogUtils.e("AdSwitchManager", "Caught IOException in convertStreamToString()", e);
				// A return inside finally replaces any value already being returned, so a failed
				// close also gives null.
				return null;
			}
		}
		return sb.toString();
	}

	/**
	 * @category 解析配置文件
	 */
	private void parseConfig(String jsonString) {
		LogUtils.d("AdSwitchManager", "Received jsonString: " + jsonString);
		try {
			// A null jsonString makes the JSONObject constructor throw NullPointerException, which
			// is caught below.
			JSONObject json = new JSONObject(jsonString);
			//version
			if(null != json.opt("version")) {
				version = json.getString("version");
			}
			//control参数
			if (null != json.opt("control")) {
				JSONObject controlJson = json.getJSONObject("control");
				// Runs before the ad list is read, so expiry and rotation interval change even if
				// the ad list later fails to parse.
				applyControl(controlJson);
			}
			//切换模式	        
			if (json.opt("switch_model") != null) {
				// The config value maps inversely: "0" selects eCPM mode (1) and "1" selects
				// weight mode (0); other values leave the mode unchanged.
				String mode = json.getString("switch_model");
				if (mode.equals("0")) {
					this.switchMode = 1;
				} else if (mode.equals("1")) {
					this.switchMode = 0;
				}
			}
			//广告排列数据
			JSONArray adList = json.getJSONArray("ad");
			//分析响应数据
			parseRations(adList);
		} catch (JSONException e) {
			ExceptionReporter.getInstance().report(new Exception("data:" + jsonString, e));
			LogUtils.e("AdSwitchManager", "Unable to parse response from JSON." + " This may or may not be fatal.", e);
			// Marks failure, but the check below sets ready again if rations from an earlier
			// successful parse are still held.
			ready = false;
		} catch (NullPointerException e) {
			ExceptionReporter.getInstance().report(e);
			LogUtils.e("AdSwitchManager", "Unable to parse response from JSON." + " This may or may not be fatal.", e);
			this.ready = false;
		}

		// The final state depends only on whether a non-empty ration list exists, even after a
		// parse error, and the success message is logged either way.
		if (null != rations && !rations.isEmpty()) ready = true;
		LogUtils.i("AdSwitchManager", "Fetch ration config success.");        
	}

	/**
	 * @category 解析配置文件中的支配模块数据
	 */
	private void applyControl(JSONObject jsonObj) {
		try {
			// Minutes become milliseconds: 15 gives 900000. If configExpireMinutes is missing, the
			// exception skips switchSeconds too, leaving it unchanged.
			setConfigExpireMillis(jsonObj.getLong("configExpireMinutes")*60 * 1000);
			setSwitchSeconds(jsonObj.getInt("switchSeconds"));			
		} catch (JSONException e) {
			ExceptionReporter.getInstance().report(e);
			LogUtils.e("AdSwitchManager", "JSONException in parsing control JSON. This may or may not be fatal.", e);
		}
	}

	/**
	 * @category 解析配置文件中广告排列数据
	 * @param adList 广告排列数据    
	 */
	private void parseRations(JSONArray adList) {
		// A new list is built and only assigned at the end, so readers keep the old list until
		// parsing finishes.
		List<AdRation> parsedRations = new ArrayList<AdRation>();
		AdRation ration;
		// Only rations that are actually added contribute to the new total, so totalWeight always
		// matches the published list.
		totalWeight = 0;
		int length = adList.length();
		for (int i = 0; i < length; i++) {
			try {
				JSONObject jsonObject = adList.getJSONObject(i);
				int weight = jsonObject.getInt("weight");
				// Entries with zero or negative weight are dropped, so they can never win the
				// weighted draw.
				if (weight <= 0) continue;

				int id = jsonObject.getInt("id");
				boolean autoAdjust = true;
				if (null != jsonObject.opt("al")) {
					// The al field makes autoAdjust true only when it equals 1; when it is absent,
					// autoAdjust defaults to true.
					autoAdjust = (jsonObject.getInt("al") == 1) ? true : false;
				}
				
				ration = new AdRation();
				ration.setId(id);
				ration.setWeight(weight);
				ration.setPublisherId(publisherId);
				ration.setAutoAdjust(autoAdjust);
				
				switch (ration.getId()) {
				case 1:    	

					// Names record each ration's slice of the cumulative weight: weights 3 then 1
					// give ranges [0.0, 3.0] and [3.0, 4.0].
					ration.setName("FENNELIN[" + totalWeight + ", " + (totalWeight + weight) + "]");
					ration.setKey(publisherId);
					totalWeight += ration.getWeight();
					parsedRations.add(ration);

					break;

				case 2:
					// Each network case requires its SDK class on the classpath; when it is
					// missing, the entry is logged and dropped.
					if (AdGlobals.isClassAvailable("com.baidu.mobads.AdView")) {
						ration.setName("BAIDU[" + totalWeight + ", " + (totalWeight + weight) + "]");
						// A missing or empty appid ends the case before the ration is added, so
						// the entry is dropped.
						if (null == jsonObject.opt("appid")) break;
						ration.setKey(jsonObject.getString("appid"));
						if (TextUtils.isEmpty(ration.getKey())) break;
						// Here chargeid is required: if it is absent, getString throws, and the
						// catch below drops this entry while the loop continues.
						ration.setChargeId(jsonObject.getString("chargeid"));
						totalWeight += ration.getWeight();
						parsedRations.add(ration);
					} else {
						LogUtils.e("AdSwitchManager", "jar file[fennelin_mads_SDK_2_2.0.jar 0r fennelin_mads_SDK_XiaoShuo_2_2.0.jar] is lost, check the classpath please!");
					}
					break;
					
				case 4:
					if (AdGlobals.isClassAvailable("com.qq.e.ads.AdView")) {
						ration.setName("GDT[" + totalWeight + ", " + (totalWeight + weight) + "]");
						if (null == jsonObject.opt("appid")) break;
						ration.setKey(jsonObject.getString("appid"));
						if (TextUtils.isEmpty(ration.getKey())) break;
						ration.setChargeId(jsonObject.getString("chargeid"));
						totalWeight += ration.getWeight();
						parsedRations.add(ration);
					} else {
						LogUtils.e("AdSwitchManager", "jar file[fennelin_mads_SDK_4_2.0.jar] is lost, check the classpath please!");
					}
					break;
					
				case 9:
					if (AdGlobals.isClassAvailable("com.fennelin.ecom.mads.adapters.BdApiAdapter")) {
						ration.setName("baiduApi[" + totalWeight + ", " + (totalWeight + weight) + "]");
						if (null == jsonObject.opt("appid")) break;
						ration.setKey(jsonObject.getString("appid"));
						if (TextUtils.isEmpty(ration.getKey())) break;
						if (jsonObject.opt("chargeid") != null)
							ration.setChargeId(jsonObject.getString("chargeid"));
						if (jsonObject.opt("chargeid2") != null)
							ration.setChargeId2(jsonObject.getString("chargeid2"));
						// This case also requires a non-empty chargeid2; both charge ids are
						// optional for ids 10 and 11.
						if (TextUtils.isEmpty(ration.getChargeId2())) break;
						totalWeight += ration.getWeight();
						parsedRations.add(ration);
					} else {
						LogUtils.e("AdSwitchManager", "jar file[fennelin_mads_SDK_9_2.0.jar] is lost, check the classpath please!");
					}
					break;
					
				case 10:
					if (AdGlobals.isClassAvailable("com.mediav.ads.sdk.interfaces.IMvBannerAd")) {
						ration.setName("JUXIAO[" + totalWeight + ", " + (totalWeight + weight) + "]");
						if (null == jsonObject.opt("appid")) break;
						ration.setKey(jsonObject.getString("appid"));
						if (null == ration.getKey() || "".equals(ration.getKey())) break;
						if (jsonObject.opt("chargeid") != null)
							ration.setChargeId(jsonObject.getString("chargeid"));
						if (jsonObject.opt("chargeid2") != null)
							ration.setChargeId2(jsonObject.getString("chargeid2"));
						totalWeight += ration.getWeight();
						parsedRations.add(ration);
					} else {
						LogUtils.e("AdSwitchManager", "jar file["
								+ "fennelin_mads_SDK_10_2.0.jar"
								+ "] is lost, check the classpath please!");
					}
					break;
					
				case 11:
					if (AdGlobals.isClassAvailable("cn.domob.android.ads.InterstitialAd")) {
						ration.setName("domob[" + totalWeight + ", " + (totalWeight + weight) + "]");
						if (null == jsonObject.opt("appid")) break;
						ration.setKey(jsonObject.getString("appid"));
						if (null == ration.getKey() || "".equals(ration.getKey())) break;
						if (jsonObject.opt("chargeid") != null)
							ration.setChargeId(jsonObject.getString("chargeid"));
						if (jsonObject.opt("chargeid2") != null)
							ration.setChargeId2(jsonObject.getString("chargeid2"));
						totalWeight += ration.getWeight();
						parsedRations.add(ration);
					} else {
						LogUtils.e("AdSwitchManager", "jar file[fennelin_mads_SDK_11_2.0.jar] is lost, check the classpath please!");
					}
					break;

				default:
							// Ration ids with no matching case are dropped without logging.
							break;
				}
			} catch (JSONException e) {
				ExceptionReporter.getInstance().report(e);

				LogUtils.e("AdSwitchManager", "JSONException in parsing ad JSON." + " This may or may not be fatal.", e);
			}
		}

		// sorted before it is published, so readers never see it change
		Collections.sort(parsedRations);
		// The list is reversed after sorting, so it runs in descending order of AdRation's natural
		// ordering.
		Collections.reverse(parsedRations);
		this.rations = parsedRations;
		// Rebuilds the rollover list from the new rations, which discards any removals made under
		// the old config.
		resetRollover(); //将rollovers重置为rations
	}

	/**
	 * @category 获取版本号
	 */
	public static String getVersion(){
		// Static, so it returns the version from whichever instance parsed a config most recently,
		// and stays empty until one includes a version field.
		return version;
	}
}
