/*
 * Keeps a single cached device position with a reverse-geocoded address, stored as JSON in private
 * shared preferences so it survives restarts. getSdkLocation serves the cache while it is fresh.
 * Otherwise it runs fetchAndChooseBestLocation, which compares the best last known fix from every
 * provider with the cache and decides whether to ask the network provider for one new fix. Fixes
 * from that request arrive through a broadcast receiver or a listener and go through resetLocation
 * into the cache. Each cache change may start one background HTTP request to a geocoding web
 * service, whose province, city and district become the address. Registration state
 * (isRegisterObserver, startRequestTime) and the one in-flight address task are shared by these
 * paths, and a request pending longer than ten minutes is stopped by a later lookup that still
 * needs a fix.
 */
package com.fennelin.ecom.mads;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fennelin.ecom.mads.util.ExceptionReporter;
import com.fennelin.ecom.mads.util.LogUtils;
import com.fennelin.ecom.mads.util.SDKUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * access to the customer's phone location
 */
public final class LocationFinder {

	private LocationManager locationManager;

	private static LocationFinder instance;

	/**
	 * Starts true and is cleared once a network fix request times out with no last known fix to
	 * fall back on; no code in the class sets it back, so the instance then stops asking for new
	 * fixes.
	 */
	private boolean isAllowedRequestLocation = true;

	private static final int ONE_SECOND = 1000;
	/**
	 * The timing constants are in seconds and are multiplied by ONE_SECOND to compare with
	 * millisecond clocks. 120 s is both the minimum wait before an address lookup during a pending
	 * request and the gap that makes a newer fix worth acting on. 600 s is the request timeout,
	 * and 3600 s is the age limit for fixes and cached positions.
	 */
	private static final int WAIT_TIME = 2 * 60;
	private static final int NEED_REQUEST_TIME = WAIT_TIME;
	private static final int REQUEST_OUT_TIME = 10 * 60;
	private static final int ADDRESS_RE_REQUEST_TIME = 60 * 60;
	/**
	 * In meters, compared with calculateDistance.
	 */
	private static final double MIN_DISTANCE = 20 * 1000; // min distance 20 km;

	/**
	 * True from registering a fix request until stopSingleRequest; guards against registering
	 * twice and against unregistering a receiver that is not registered.
	 */
	private boolean isRegisterObserver;

	/**
	 * SystemClock.elapsedRealtime at registration, in milliseconds, so the measured wait is not
	 * affected by wall-clock changes; reset to 0 on stop.
	 */
	private long startRequestTime;

	/**
	 * The one position handed to callers; may be null until the stored copy loads or a fix
	 * arrives, and is replaced or changed in place by every update path.
	 */
	private SDKLocation cacheLocation;

	private SharedPreferences preferences;

	private LocationFinder() {
		// AdGlobals.appContext must already be non-null here, since both lookups dereference it.
		preferences = AdGlobals.appContext.getSharedPreferences("loaction_cache", Context.MODE_PRIVATE);
		locationManager = (LocationManager)AdGlobals.appContext.getSystemService(Context.LOCATION_SERVICE);
		// Loading the stored copy runs in the background, so the first getSdkLocation may still
		// see a null cache.
		init();
	}

	/**
	 * Lazily creates the single instance; synchronized on the class so concurrent first calls
	 * build only one.
	 */
	public static synchronized LocationFinder getInstance() {
		if (instance == null) {
			instance = new LocationFinder();
		}
		return instance;
	}

	public void init() {
		final AsyncTaskEx task = new AsyncTaskEx() {
			@Override
			protected Void doInBackground(Object... args) {
				if (LogUtils.isDebug()) {
					LogUtils.d("LocationFinder", "init");
				}
				// Locks the instance, like getSdkLocation and resetLocation, and only fills an
				// empty cache, so a fix that arrived first is not overwritten by the older stored
				// copy.
				synchronized (LocationFinder.this) {
					if (cacheLocation == null) {
						String locationJson = preferences.getString("address", null);
						if (!TextUtils.isEmpty(locationJson)) {
							// Malformed or partial JSON leaves default zero coordinates, which
							// isValid rejects.
							cacheLocation = new SDKLocation(locationJson);
							if (LogUtils.isDebug()) {
								LogUtils.d("LocationFinder", "init  " + cacheLocation.toString());
							}
						} else {
							if (LogUtils.isDebug()) {
								LogUtils.d("LocationFinder", "init  locationJson is null");
							}
						}
					}
				}
				return null;
			}
		};
		task.execute("");
	}

	public synchronized SDKLocation getSdkLocation() {
		if (LogUtils.isDebug()) {
			LogUtils.d("LocationFinder", "*****************************");
			LogUtils.d("LocationFinder", "*****************************");
			LogUtils.d("LocationFinder", "*****************************");
			LogUtils.d("LocationFinder", "getSdkLoaction --------------- " + formatTime(System.currentTimeMillis()));
			LogUtils.d(
							"LocationFinder",
							" CacheLocation = "
									+ ((null == cacheLocation) ? " null " : ("not null and time = " + cacheLocation
											.toString())));
		}
		// Fast path: a cache younger than 20 minutes (1,200,000 ms) with positive coordinates and
		// a non-empty address is returned without touching the providers; e.g. one updated 15
		// minutes ago (900,000 ms) is returned as is.
		if (cacheLocation != null
				&& ((System.currentTimeMillis() - cacheLocation.lastUpdateTime) < (20 * 60 * ONE_SECOND))
				&& cacheLocation.isValid() && !TextUtils.isEmpty(cacheLocation.address)) {

			return cacheLocation;
		}
		// Otherwise the decision logic may refresh the cache, but address lookups and fix requests
		// finish asynchronously, so the value returned below can still be stale, lack an address
		// or be null.
		fetchAndChooseBestLocation();
		if (LogUtils.isDebug()) {
			LogUtils.d("LocationFinder", " getSdkLoaction return = " + ((null == this.cacheLocation) ? "null" : cacheLocation.toString()));
		}
		return cacheLocation;
	}

	/**
	 * get the best last known location
	 */
	private Location getBestLastKnownLocation() {
		Location bestResult = null;
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = Long.MIN_VALUE;
		// Fixes newer than this cutoff, one hour ago, count as recent.
		long minTime = System.currentTimeMillis() - ADDRESS_RE_REQUEST_TIME * ONE_SECOND;
		List<String> matchingProviders = locationManager.getAllProviders();
		for (String provider : matchingProviders) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				float accuracy = location.getAccuracy();
				long time = location.getTime();
				// Among recent fixes the most accurate wins; an older fix is only taken while no
				// recent fix has been picked, and then the newest old one wins. Example: gps 30
				// min old at 50 m and network 10 min old at 20 m gives the network fix; fixes 2 h
				// and 3 h old with nothing recent gives the 2 h one. A fix stamped exactly at the
				// cutoff matches neither branch.
				if (time > minTime && accuracy < bestAccuracy) {
					bestResult = location;
					bestAccuracy = accuracy;
					bestTime = time;
				} else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
					bestResult = location;
					bestTime = time;
				}
			}
		}
		return bestResult;
	}

	private void fetchAndChooseBestLocation() {
		long minTime = System.currentTimeMillis() - ADDRESS_RE_REQUEST_TIME * ONE_SECOND;
		boolean isNeedRequestLocation = false;
		Location lastKnowLocation = getBestLastKnownLocation();
		if (LogUtils.isDebug()) {
			LogUtils.d("LocationFinder", "---- fetchAndChoiceBestLocation -----" + formatTime(System.currentTimeMillis()));
			LogUtils.d("LocationFinder", "lastKnowLoaction = "
					+ ((null == lastKnowLocation) ? " null" : (" not null and time =  " + formatTime(lastKnowLocation.getTime()))));
		}
		// Fix requests use the network provider, so the request logic runs only while it is
		// enabled; otherwise the last known fix alone updates the cache below.
		boolean isNetAvailable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (isNetAvailable) {

			if (lastKnowLocation == null) {
				// No fix on the device: a cache updated within the last hour is kept, and anything
				// older or missing asks for a fix.
				if (null != cacheLocation && cacheLocation.lastUpdateTime >= minTime) {
					if (LogUtils.isDebug()) {
						LogUtils.d("LocationFinder", "don't need request location,because mCacheLocation " + " null not " + "and mCacheLocation last update time less than min time (1 hour)");
					}
					isNeedRequestLocation = false;
				} else {
					if (LogUtils.isDebug()) {
						LogUtils.d("LocationFinder", "CacheLocation is null or mCacheLocation last update time more than min " + "time  (1 hour ) so need request location");
					}
					isNeedRequestLocation = true;
				}
			} else {
				if (null == cacheLocation) {
					if (LogUtils.isDebug()) {
						LogUtils.d("LocationFinder", "CacheLocation is null so need request lcation ");
					}
					// Seeds the cache from the fix at once so callers have coordinates, but still
					// asks for a fresh one.
					cacheLocation = new SDKLocation(lastKnowLocation);
					isNeedRequestLocation = true;
				} else {
					// Positive when the device fix is newer than the cache, in milliseconds.
					long timeDelta = lastKnowLocation.getTime() - cacheLocation.lastUpdateTime;
					double distance = calculateDistance(lastKnowLocation, cacheLocation);
					if (LogUtils.isDebug()) {
						LogUtils.d("LocationFinder", " timeDelta = " + timeDelta / 1000 + " seconds distance = " + distance + " meter");
					}
					// A fix more than 120 s newer than the cache: if it is under an hour old and
					// within 20 km, only the cache timestamp moves forward and is saved, keeping
					// the cached coordinates and address; otherwise a new fix is requested.
					// Example: cache stamped 10:00, fix at 10:30, now 10:40, 5 km apart gives
					// delta 1800 s, age 600 s and 5000 m, so the cache time becomes 10:30.
					if (timeDelta > NEED_REQUEST_TIME * ONE_SECOND) {

						// a recent last known location close to the cache only refreshes the cache time
						long now = System.currentTimeMillis();
						long lastTime = lastKnowLocation.getTime();
						if (now - lastTime < ADDRESS_RE_REQUEST_TIME * ONE_SECOND && distance < MIN_DISTANCE) {

							if (LogUtils.isDebug()) {
								LogUtils.d("LocationFinder", "java update time ");
							}

							cacheLocation.lastUpdateTime = lastTime;
							saveSdkLocation();
						} else {
							isNeedRequestLocation = true;
						}
					} else {
						// The fix is not meaningfully newer; a request is needed only once the
						// cache itself is over an hour old.
						if (System.currentTimeMillis() - cacheLocation.lastUpdateTime > ADDRESS_RE_REQUEST_TIME * ONE_SECOND) {
							isNeedRequestLocation = true;
						}

					}
				}
			}
			if (LogUtils.isDebug()) {
				LogUtils.d("LocationFinder", " now isNeedRequestLocation  = " + isNeedRequestLocation);
				LogUtils.d("LocationFinder", " isRegisterLocationObserver = " + isRegisterObserver + " mStartRequestTime" + " = " + startRequestTime + " isAllowedRequestLocation = " + isAllowedRequestLocation);
			}

			// With a request already pending, the address lookup is retried only after 120 s, and
			// after 600 s the request is dropped; exactly 120 or 600 s matches neither test.
			// Without a pending request a new one is registered.
			if (isAllowedRequestLocation && isNeedRequestLocation) {
				if (isRegisterObserver) {
					long elapsedRealtime = SystemClock.elapsedRealtime();
					long waitedTime = elapsedRealtime - startRequestTime;
					if (LogUtils.isDebug()) {
						LogUtils.d("LocationFinder", "had waited time " + waitedTime / 1000 + " seconds ");
					}
					if (waitedTime > WAIT_TIME * ONE_SECOND && waitedTime < REQUEST_OUT_TIME * ONE_SECOND) {
						requestAddressIfNeeded();
					}
					if (waitedTime > REQUEST_OUT_TIME * ONE_SECOND) {
						stopSingleRequest();
						if (null == lastKnowLocation) {
							// A timed-out request with no device fix at all disables further fix
							// requests for this instance.
							isAllowedRequestLocation = false;
						}
						requestAddressIfNeeded();
					}
				} else {
					requestSingleLocation();
					// Registration is skipped if the network provider was disabled in between, so
					// an address lookup runs for whatever is cached.
					if (!isRegisterObserver) {
						requestAddressIfNeeded();
					}
				}
			}
		} else {
			if (LogUtils.isDebug()) {
				LogUtils.d("LocationFinder", "network provider Unavailable");
			}
			if (lastKnowLocation != null) {
				if (null == cacheLocation) {
					cacheLocation = new SDKLocation(lastKnowLocation);
				} else {
					long timeDelta = lastKnowLocation.getTime() - cacheLocation.lastUpdateTime;
					double distance = calculateDistance(lastKnowLocation, cacheLocation);

					// Without the network provider, the device fix replaces the cache only if it
					// is more than an hour newer or over 20 km away; updateFrom marks the address
					// for a new lookup.
					if (timeDelta > ADDRESS_RE_REQUEST_TIME * ONE_SECOND || distance > MIN_DISTANCE) {
						cacheLocation.updateFrom(lastKnowLocation);

					}
				}
			}
			requestAddressIfNeeded();
		}
	}

	/**
	 * Entry point for fixes from the pending request; a null fix is ignored, otherwise the cache
	 * is seeded or overwritten and flagged for a new address lookup.
	 */
	private synchronized void resetLocation(Location location) {
		LogUtils.d("LocationFinder", "resetLocation newLocation = "+ (null == location));
		if (location == null)
			return;
		if (cacheLocation == null) {
			LogUtils.d("LocationFinder", "mCacheLocation = null than new SDKLocation");
			cacheLocation = new SDKLocation(location);
		} else {
			cacheLocation.updateFrom(location);
		}
		requestAddressIfNeeded();
	}

	private void requestAddressIfNeeded() {
		// Starts a lookup only when online, the cache has valid coordinates and a missing or
		// outdated address, and no lookup is in flight; the task clears addressTask itself when it
		// ends, which allows the next one.
		if (SDKUtils.isOnline()
				&& cacheLocation != null
				&& cacheLocation.needsAddressRequest()
				&& (addressTask == null || addressTask.isCancelled())) {
			requestAddressFromBaidu();
			LogUtils.d("LocationFinder", "need get address from baidu");
		} else {
			LogUtils.d("LocationFinder", "not need get address from baidu");
		}
	}

	/**
	 * The in-flight address lookup, or null; at most one runs at a time.
	 */
	private AsyncTaskEx addressTask;

	private void requestAddressFromBaidu() {

		LogUtils.d("LocationFinder", "getAddressFromBaidu");

		StringBuffer urlStringBuilder = new StringBuffer();
		// Coordinates go in as latitude,longitude with coordtype wgs84ll, the datum Android
		// Location values use, and the reply is requested as JSON.
		urlStringBuilder
				.append("https://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&coordtype=wgs84ll&location=")
				.append(cacheLocation.latitude).append(",").append(cacheLocation.longitude)
				.append("&output=json&pois=0");
		addressTask = new AsyncTaskEx() {
			@Override
			protected Void doInBackground(Object... args) {
				// The URL arrives as the single execute argument.
				String urlString = (String) args[0];
				HttpClient client = new DefaultHttpClient();
				HttpGet locationGet = new HttpGet(urlString);

				try {
					HttpResponse response = client.execute(locationGet);
					LogUtils.d("LocationFinder", response.getStatusLine().toString());
					int statusCode = response.getStatusLine().getStatusCode();
					// Any status other than 200 leaves reRequestAddress set, so a later call
					// retries.
					if (statusCode != 200) {
						LogUtils.w("LocationFinder", "laod loaciton from baidu fail" + statusCode);
					} else {
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							InputStream responseIn = entity.getContent();
							String locationJson = convertStreamToString(responseIn);
							// parseAddress returns an empty string for a bad reply; clearing
							// reRequestAddress then still leaves needsAddressRequest true because
							// the address is empty.
							cacheLocation.address = parseAddress(locationJson);
							cacheLocation.reRequestAddress = false;
						}
					}

				} catch (IOException e) {
					LogUtils.e("LocationFinder", "Caught IOException in fetchLoactionFromBaidu()", e);
					return null;
				} finally {
					// Runs on success, HTTP error and IOException alike: it releases connections,
					// persists the cache and clears addressTask so requestAddressIfNeeded can
					// start another lookup.
					client.getConnectionManager().shutdown();
					saveSdkLocation();
					addressTask = null;
				}
				return null;
			}
		};

		addressTask.execute(new String[]{urlStringBuilder.toString()});

	}

	/**
	 * request single location by net provider
	 */
	private void requestSingleLocation() {
		// API 9 added requestSingleUpdate, so newer systems use a one-shot broadcast while older
		// ones use continuous updates that the listener stops after its first fix.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			registerSingleReceiver(AdGlobals.appContext);
		} else {
			registerSingleListener();
		}
	}

	private void stopSingleRequest() {

		// Must only run while a request is registered, because Context.unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered;
		// fetchAndChooseBestLocation and destroy check isRegisterObserver first for this reason.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			AdGlobals.appContext.unregisterReceiver(singleLocationReceiver);
			locationManager.removeUpdates(singleLocationIntent);
			LogUtils.d("LocationFinder", "unregisterReceiver");
		} else {
			locationManager.removeUpdates(singleLocationListener);
			LogUtils.d("LocationFinder", "mSingleLocationListener");
		}

		// Clearing both fields lets the next lookup register a fresh request.
		this.startRequestTime = 0;
		this.isRegisterObserver = false;
	}

	/**
	 * Broadcast action shared by the PendingIntent and the receiver's IntentFilter; the two must
	 * match for the fix to be delivered.
	 */
	private static String singleLocationAction = "com.radioactiveyak.places.SINGLE_LOCATION_UPDATE_ACTION";

	private PendingIntent singleLocationIntent;

	private BroadcastReceiver singleLocationReceiver;

	private LocationListener singleLocationListener;

	private LocationListener locationListener;

	@TargetApi(9)
	private void registerSingleReceiver(Context context) {
		boolean isNetAvailable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (isNetAvailable) {
			// The receiver and PendingIntent are created once and reused by every later request.
			if (singleLocationReceiver == null) {
				singleLocationReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						LogUtils.d("LocationFinder", "requestSingleReceiver onReceive");
						// Stops first so the registration flags are reset before resetLocation may
						// start more work.
						stopSingleRequest();
						// requestSingleUpdate delivers the fix in the "location" extra,
						// LocationManager.KEY_LOCATION_CHANGED.
						Location location = (Location)intent.getExtras().get("location");
						resetLocation(location);
						if (LocationFinder.this.locationListener != null && location != null) {
							LocationFinder.this.locationListener.onLocationChanged(location);
						}
					}
				};
				singleLocationIntent = PendingIntent.getBroadcast(context, 0, new Intent(singleLocationAction), PendingIntent.FLAG_UPDATE_CURRENT);
			}
			IntentFilter intentFilter = new IntentFilter(singleLocationAction);
			context.registerReceiver(singleLocationReceiver, intentFilter);
			locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, singleLocationIntent);
			isRegisterObserver = true;
			startRequestTime = SystemClock.elapsedRealtime();
			LogUtils.d("LocationFinder", "requestSingleReceiver");
		} else {
			LogUtils.d("LocationFinder", "can't requestSingleReceiver NetProvider not enable");
		}
	}

	private void registerSingleListener() {

		boolean isNetAvailable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (isNetAvailable) {
			if (null == singleLocationListener) {
				singleLocationListener = new LocationListener() {
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {

					}

					@Override
					public void onProviderEnabled(String provider) {

					}

					@Override
					public void onProviderDisabled(String provider) {
                        // Losing the network provider ends the pending request, so a later lookup
                        // can register again.
                        if(provider.equals(LocationManager.NETWORK_PROVIDER)){
                            stopSingleRequest();
                        }
					}

					@Override
					public void onLocationChanged(Location location) {
						stopSingleRequest();
						LogUtils.d("LocationFinder", "requestSingleListener onLocationChanged");
						if (LocationFinder.this.locationListener != null && location != null) {
							LocationFinder.this.locationListener.onLocationChanged(location);
						}
						resetLocation(location);
					}
				};
			}
			// Updates every second with no distance limit; onLocationChanged removes the listener
			// on the first fix, so this behaves as a single request.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0,
					singleLocationListener);
			isRegisterObserver = true;
			startRequestTime = SystemClock.elapsedRealtime();
			LogUtils.d("LocationFinder", "requestSingleListener ");
		} else {
			LogUtils.d("LocationFinder", "can't requestSingleListener NetProvider not enable");
		}
	}

	/*
	 * tool method
	 */
	private String convertStreamToString(InputStream is) {

		// Reads line by line with an 8 KB buffer and appends one newline after every line,
		// including the last.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);

		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			ExceptionReporter.getInstance().report(e);
			LogUtils.e("LocationFinder", "Caught IOException in convertStreamToString()", e);
			// A read or close failure returns null, which parseAddress treats as empty; the return
			// inside finally also replaces a successful result when closing fails.
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				ExceptionReporter.getInstance().report(e);
				LogUtils.e("LocationFinder", "Caught IOException in convertStreamToString()", e);
				return null;
			}
		}
		return sb.toString();
	}

	/*
	 * Parse location info from baidu response.
	 */
	private String parseAddress(String locationJson) {

		String address = "";
		if (TextUtils.isEmpty(locationJson)) {
			LogUtils.w("LocationFinder", "the location jsonString request from baidu is null or empty");
			return address;
		}

		LogUtils.d("LocationFinder", "location jason form baidu = " + locationJson);

		try {
			JSONObject locationJsonObj = new JSONObject(locationJson);
			// The status must be present and 0 for a result; any other status yields an empty
			// address.
			if (null != locationJsonObj.opt("status") && locationJsonObj.getInt("status") == 0) {
				JSONObject resultJsonObj = locationJsonObj.getJSONObject("result");
				if (resultJsonObj == null) return address;
				JSONObject addressJsonObj = resultJsonObj.getJSONObject("addressComponent");
				// Joins province, city and district with commas and skips missing ones; e.g. all
				// three present gives "P,C,D", while a missing province leaves a leading comma.
				StringBuffer sbf = new StringBuffer();
				if (addressJsonObj.opt("province") != null) {
					sbf.append(addressJsonObj.get("province"));
				}
				if (addressJsonObj.opt("city") != null) {
					sbf.append(",").append(addressJsonObj.get("city"));
				}
				if (addressJsonObj.opt("district") != null) {
					sbf.append(",").append(addressJsonObj.get("district"));
				}
				address = sbf.toString();
			}

		} catch (JSONException e) {
			LogUtils.e("LocationFinder", "parse loaction json string error ", e);
		}
		return address;
	}

	/**
	 * Plain mutable holder for the cached position; LocationFinder writes its fields directly,
	 * including from background tasks.
	 */
	public static class SDKLocation {

		public double latitude;
		public double longitude;

		public String address = "";

		// update time
		public long lastUpdateTime;

		/**
		 * True when the coordinates changed since the last successful lookup: set by updateFrom,
		 * cleared after a 200 reply, and false after loading from JSON, so a stored address is
		 * reused.
		 */
		public boolean reRequestAddress;

		public SDKLocation(Location location) {
			this.updateFrom(location);
		}

		/**
		 * Reads the JSON written by saveSdkLocation; missing keys keep the defaults 0 and "", and
		 * a parse error keeps whatever was read before it.
		 */
		public SDKLocation(String locationJson) {

			if (TextUtils.isEmpty(locationJson)) return;

			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(locationJson);
				if (jsonObject.opt("latitude") != null) {
					latitude = jsonObject.getDouble("latitude");
				}
				if (jsonObject.opt("longitude") != null) {
					longitude = jsonObject.getDouble("longitude");
				}
				if (jsonObject.opt("lastUpdateTime") != null) {
					lastUpdateTime = jsonObject.getLong("lastUpdateTime");
				}

				if (jsonObject.opt("address") != null) {
					address = jsonObject.getString("address");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Copies the coordinates and the fix time, so lastUpdateTime is the fix's own timestamp
		 * rather than now, and marks the address stale.
		 */
		private void updateFrom(Location location) {
			this.latitude = location.getLatitude();
			this.longitude = location.getLongitude();
			this.lastUpdateTime = location.getTime();
			reRequestAddress = true;
		}

		private boolean needsAddressRequest() {
			return this.isValid() && (reRequestAddress || TextUtils.isEmpty(address));
		}

		/**
		 * Only strictly positive latitude and longitude count; zero, the default after a failed
		 * load, is rejected.
		 */
		public boolean isValid() {
			return (this.latitude > 0) && (this.longitude > 0);
		}

		@Override
		public String toString() {
			return "SDKLocation{" +
					"latitude=" + latitude +
					", longitude=" + longitude +
					", address='" + address + '\'' +
					", lastUpdateTime=" + formatTime(lastUpdateTime) +
					", reRequestAddress=" + reRequestAddress +
					'}';
		}
	}

	@TargetApi(9)
	private synchronized void saveSdkLocation() {
		LogUtils.d("LocationFinder", "saveSDKLocation ");
		// Serialises on a background task, so the values written are those of cacheLocation when
		// the task runs, not when this method is called.
		new AsyncTaskEx() {
			@Override
			protected Void doInBackground(Object... argments) {
				if (preferences != null) {
					SharedPreferences.Editor edit = preferences.edit();
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("latitude", cacheLocation.latitude);
						jsonObject.put("longitude", cacheLocation.longitude);
						jsonObject.put("lastUpdateTime", cacheLocation.lastUpdateTime);
						jsonObject.put("address", cacheLocation.address);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Stored under the same "address" key that init reads back.
					edit.putString("address", jsonObject.toString());
					edit.commit();
				}
				return null;
			}
		}.execute("");
	}

	private static String formatTime(long milliSeconds) {
		// Used for log output and toString; a new SimpleDateFormat is built on every call.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd :HH:mm:ss.SSS");
		return dateFormat.format(new Date(milliSeconds));
	}

	/**
	 * calculate the distance between two locations
	 *
	 * @param location      new location obect
	 * @param sdkLocation old lcoation object
	 *
	 * @return the distance in meters between the two points
	 */
	private double calculateDistance(Location location, SDKLocation sdkLocation) {
		// Location.distanceBetween writes the distance in meters to results[0]; later entries
		// would hold bearings, which a one-element array leaves out.
		float[] results = new float[1];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), sdkLocation.latitude,
				sdkLocation.longitude, results);
		return results[0];
	}

	public void destroy(){
        LogUtils.d("LocationFinder", "destroy");
        // Stops only a pending fix request; an in-flight address lookup keeps running.
        if(isRegisterObserver){
            stopSingleRequest();
        }
    }
}
