package com.fennelin.ecom.mads.util;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The counters of one ad network, ad type and publisher: requests (it), switches (st), shows (sht),
 * failures (ft) and clicks (ct).
 */
public class AdStatistics {

	/**
	 * Written by toJson as "id", "t" and "publisher".
	 */
	private int id;
	private int type;
	private String publisherId;
	/**
	 * The counters are atomic so they can be incremented from several threads without a lock.
	 * toJson reads each one separately, so its snapshot can mix values from different moments.
	 */
	private AtomicInteger impressionCount = new AtomicInteger();
	private AtomicInteger startCount = new AtomicInteger();
	private AtomicInteger shareCount = new AtomicInteger();
	private AtomicInteger finishCount = new AtomicInteger();
	private AtomicInteger clickCount = new AtomicInteger();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPublisherId() {
		return publisherId;
	}

	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}

	/**
	 * Replaces the counter object itself; increments made to the old object are not carried over.
	 */
	public void setImpressionCount(AtomicInteger impressionCount) {
		this.impressionCount = impressionCount;
	}

	public void setStartCount(AtomicInteger startCount) {
		this.startCount = startCount;
	}

	public void setShareCount(AtomicInteger shareCount) {
		this.shareCount = shareCount;
	}

	public void setFinishCount(AtomicInteger finishCount) {
		this.finishCount = finishCount;
	}

	public void setClickCount(AtomicInteger clickCount) {
		this.clickCount = clickCount;
	}

	public int incrementImpressionCount() {
		return impressionCount.incrementAndGet();
	}

	public int incrementStartCount() {
		return startCount.incrementAndGet();
	}

	public int incrementShareCount() {
		return shareCount.incrementAndGet();
	}

	public int incrementFinishCount() {
		return finishCount.incrementAndGet();
	}

	public int incrementClickCount() {
		return clickCount.incrementAndGet();
	}

	/**
	 * False only when all five counters are zero.
	 */
	public boolean hasActivity() {
		return impressionCount.get() > 0 || startCount.get() > 0 || shareCount.get() > 0
				|| finishCount.get() > 0 || clickCount.get() > 0;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("t", type);
		json.put("publisher", publisherId);
		// Key mapping: impression to "it", start to "st", share to "sht", finish to "ft", click to
		// "ct".
		json.put("it", impressionCount.get());
		json.put("st", startCount.get());
		json.put("sht", shareCount.get());
		json.put("ft", finishCount.get());
		json.put("ct", clickCount.get());
		return json;
	}
}
