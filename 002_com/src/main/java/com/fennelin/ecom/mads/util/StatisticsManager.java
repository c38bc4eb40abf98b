/*
 * Keeps per-ad counters in a static map keyed by id, type and publisher id, and sends them to a
 * stats endpoint. init starts a single background thread that first reloads counters saved by
 * save. Then, every five minutes while online, it posts all active entries as one form field. On
 * success it empties the map and deletes the file. save and load share one private file, st.data
 * in the "st" app directory, which holds a single JSON array line. Static synchronized methods
 * guard the map, but the network post runs outside that lock.
 */
package com.fennelin.ecom.mads.util;

import android.content.Context;

import com.fennelin.ecom.mads.SDKInitial;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据统计管理器
 */
public class StatisticsManager {

	/**
	 * Checked and set under the class lock so that repeated init calls start only one upload
	 * thread.
	 */
	private static boolean initialized = false;

	/**
	 * 广告信息的统计缓存(key:id_type_publisherId,value:AdStatistics)
	 */
	private static Map<String, AdStatistics> entries = new HashMap<String, AdStatistics>();
	
	/**
	 * 初始化统计管理器
	 */
	public static void init() {
		
		// The check and the set happen together under the lock, so a second caller returns before
		// any thread is created.
		synchronized (StatisticsManager.class) {
			
			if(initialized) {
				return;
			}
			
			initialized = true;
		}
		
		new Thread() {
			public void run() {
				// load the file
				load();
				
				// The loop never ends; an exception thrown before the sleep is reported and skips
				// that sleep, so the next pass starts at once.
				for (;;) {
					try {
						// check the network status
						if (SDKUtils.isOnline()) {
							// upload all the temporary data
							if (upload()) {
								// clear all the data if uploading is success
								clearAll();
								// delete the cache file
								deleteCacheFile();
							}
						}

						// Five minutes between passes: 5 * 60 * 1000 = 300000 milliseconds.
						Thread.sleep(5 * 60 * 1000);
					} catch (Exception e) {
						ExceptionReporter.getInstance().report(e);
					}
				}
			};
		}.start();
	}
	
	/**
	 * 将缓存数据上传
	 */
	private static boolean upload() {
		
		// Stays false when nothing is pending, on a JSON error, or when the post throws, so the
		// caller keeps the counters for the next pass.
		boolean result = false;
		
		try {
			
			JSONArray data = collectPending();
			
			if (null == data || data.length() <= 0) {
				return result;
			}
			
			// the json object which to send to the server
			JSONObject json = new JSONObject();
			json.put("an", SDKUtils.getAppName());
			json.put("os", 1);
			json.put("av", SDKUtils.getAppVersion());
			json.put("pn", SDKUtils.getPackageName());
			json.put("mid", SDKUtils.getDeviceId());
			json.put("ver", "2.3.3");
			json.put("cid", SDKInitial.getChannelID());
			
			// The user agent lookup is caught on its own so the report is still sent, just without
			// the "ua" field.
			try {
				json.put("ua", SDKUtils.getUserAgent());
			} catch (Throwable e) {
				ExceptionReporter.getInstance().report(e);
			}
			
			// "std" holds the array from collectPending; the whole object is then sent as a string
			// under the form key "data".
			json.put("std", data);

			Map<String, String> params = new HashMap<String, String>();
			params.put("data", json.toString());
			
			String url = "http://adm.stats.example/st";

			try {
				result = HttpUtil.postForm(url, params);
			} catch (Exception e) {
				ExceptionReporter.getInstance().report(e);
			}
		} catch (JSONException e) {
			ExceptionReporter.getInstance().report(e);
		}
		
		return result;
	}
	
	/**
	 * 获取或创建广告信息的统计记录对象
	 */
	private static synchronized AdStatistics getOrCreateEntry(int id, int type, String publisherId) {
			
		// For example, id 5, type 2 and publisher "p1" give the key "5_2_p1"; a null publisher
		// puts the text "null" in the key.
		String key = id + "_" + type + "_" + publisherId;
		
		AdStatistics stat = entries.get(key);
		
		if (null == stat) {
			stat = new AdStatistics();
			stat.setId(id);
			stat.setType(type);
			stat.setPublisherId(publisherId);
		
			entries.put(key, stat);
		}
		
		return stat;
	}
	
	/**
	 * 保存缓存中的统计信息
	 */
	public static synchronized void save() {
		
		// Without a context there is no directory to write to, so nothing is saved.
		if (null == SDKUtils.getContext()) {
			return;
		}
		
		OutputStream os = null;
		
		try {

			JSONArray data = collectPending();
			
			// When no entry has activity, the existing file is left as it is rather than
			// overwritten.
			if (null == data || data.length() == 0) {
				return;
			}
			
			File f = new File(SDKUtils.getContext().getDir("st", Context.MODE_PRIVATE), "st.data");
			
			os = new FileOutputStream(f);
			
			// Writes the whole array as one line, which load reads back with a single readLine;
			// the platform default charset is used both ways.
			os.write(data.toString().getBytes());
			
		} catch (Exception e) {
			ExceptionReporter.getInstance().report(e);
		} finally {
			try {
				if (null != os) {
					os.close();
				}
			} catch (Exception e) {
				ExceptionReporter.getInstance().report(e);
			}
		}
		
	}
	
	/**
	 * 加载保存的统计信息
	 */
	private static synchronized void load() {
		
		if (null == SDKUtils.getContext()) {
			return;
		}
		
		File f = new File(SDKUtils.getContext().getDir("st", Context.MODE_PRIVATE), "st.data");
		
		if (!f.exists()) {
			return;
		}
		
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
			String line = reader.readLine();
			
			if (null == line || "".equals(line)) {
				return;
			}
			
			// A missing key makes getInt or getString throw; the exception is reported, and
			// objects read before it stay in the map.
			JSONArray data = new JSONArray(line);

			int count = data.length();
			
			if (count > 0) {
				for (int i = 0; i < count; i ++) {
					JSONObject statJson = data.getJSONObject(i);
					if (null != statJson) {
						AdStatistics adStatistics = new AdStatistics();
						adStatistics.setId(statJson.getInt("id"));
						adStatistics.setImpressionCount(new AtomicInteger(statJson.getInt("it")));
						adStatistics.setType(statJson.getInt("t"));
						adStatistics.setClickCount(new AtomicInteger(statJson.getInt("ct")));
						adStatistics.setFinishCount(new AtomicInteger(statJson.getInt("ft")));
						adStatistics.setShareCount(new AtomicInteger(statJson.getInt("sht")));
						adStatistics.setStartCount(new AtomicInteger(statJson.getInt("st")));
						adStatistics.setPublisherId(statJson.getString("publisher"));
						
						// Builds the same key format as getOrCreateEntry, so later increments
						// reach the loaded entries; a loaded entry replaces any entry already
						// under that key.
						entries.put(adStatistics.getId()+"_"+adStatistics.getType()+"_"+adStatistics.getPublisherId(), adStatistics);
					}
				}
			}
			
		} catch (Exception e) {
			ExceptionReporter.getInstance().report(e);
		} finally {
			try {
				if (null != reader) {
					reader.close();
				}
			} catch (IOException e) {
				ExceptionReporter.getInstance().report(e);
			}
		}

	}
	
	/**
	 * 删除缓存文件
	 */
	private static void deleteCacheFile() {
		
		if (null == SDKUtils.getContext()) {
			return;
		}
		
		File f = new File(SDKUtils.getContext().getDir("st", Context.MODE_PRIVATE), "st.data");
		if (f.exists()) {
			f.delete();
		}
	}
	
	/**
	 * 清除所有数据信息
	 */
	private static synchronized void clearAll() {
		// Swaps in a new map, which drops every entry, including inactive ones.
		entries = new HashMap<String, AdStatistics>();
	}
	
	/**
	 * 将缓存中的信息提取出来
	 * 
	 * @throws JSONException
	 */
	private static synchronized JSONArray collectPending() throws JSONException {
		
		if (entries.size() == 0) {
			return null;
		}
		
		JSONArray data = new JSONArray();

		for (AdStatistics entry : entries.values()) {
			// Entries without activity are skipped, so they are neither uploaded nor saved.
			if (null != entry && entry.hasActivity()) {
				data.put(entry.toJson());
			}
		}
		
		// Returning null for a map of idle entries lets upload and save treat it the same as an
		// empty map.
		if (data.length() == 0) {
			return null;
		}
		
		return data;

	}
	
	/**
	 * 增加切换次数
	 */
	public static synchronized void incrementSwitchTimes(int id, int type, String publisherId) {
		// Bumps the entry's start counter and logs the returned value.
		int times = getOrCreateEntry(id, type, publisherId).incrementStartCount();
		LogUtils.i("StatisticsUtils", "stat incrementAndGetSwitchTimes " + id + " count:" + times);
	}
	
	/**
	 * 增加点击次数
	 */
	public static synchronized void incrementClickTimes(int id, int type, String publisherId) {
		int times = getOrCreateEntry(id, type, publisherId).incrementClickCount();
		LogUtils.i("StatisticsUtils", "stat incrementAndGetClickTimes " + id + " count:" + times);
	}
	
	
	/**
	 * 增加失败次数
	 */
	public static synchronized void incrementFailTimes(int id, int type, String publisherId) {
		// Bumps the finish counter of the entry.
		int times = getOrCreateEntry(id, type, publisherId).incrementFinishCount();
		LogUtils.i("StatisticsUtils", "stat incrementAndGetFailTimes " + id + " count:" + times);
	}
	
	/**
	 * 增加展示次数
	 */
	public static synchronized void incrementShowTimes(int id, int type, String publisherId) {
		// Bumps the share counter of the entry.
		int times = getOrCreateEntry(id, type, publisherId).incrementShareCount();
		LogUtils.i("StatisticsUtils", "stat incrementAndGetShowTimes " + id + " count:" + times);
	}
	
	/**
	 * 增加请求次数
	 */
	public static synchronized void incrementInvokeTimes(int id, int type, String publisherId) {
		// Bumps the impression counter, creating the entry on first use.
		int times = getOrCreateEntry(id, type, publisherId).incrementImpressionCount();
		LogUtils.i("StatisticsUtils", "stat incrementAndGetInvokeTimes " + id + " count:" + times);
	}
}
