/*
 * Keeps one process-wide list of interstitial ad sources and picks one of them per request.
 * fetchConfig reads the JSON config from SharedPreferences, or downloads it when it is missing or
 * expired, and parseConfig turns it into the rations list, the weight totals, the switch mode and
 * the ready flag. selectRation normally draws a source at random in proportion to its weight. In
 * ecpm mode, once sortRationsByEcpm has reordered the list from a server reply, selectRation
 * returns the head of the list instead. The list, totals and mode are instance state written by
 * the fetch and sort calls, so selectRation returns null until fetchConfig has produced a
 * non-empty list.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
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

/**
 * 自动切换平台
 *
 */

public class SdkInfo {

    /**
     * Application context from getInstance, used to open the SharedPreferences file named after
     * publisherId.
     */
    private Context context;
    /**
     * Names the prefs file, goes into the config URL, is copied onto every ration, and is split on
     * "_" by sortRationsByEcpm.
     */
    public String publisherId;
    /**
     * Cache lifetime in milliseconds, 30 minutes (1,800,000) by default. A value of -1 forces a
     * download on every fetchConfig. Each parsed "control" block replaces it.
     */
    private long configExpiry = 30 * 60 * 1000;
    /**
     * volatile so that a thread other than the one running parseConfig sees the latest value.
     */
    private volatile boolean ready = false;
    /**
     * Accepted sources in selection order. parseRations replaces the whole list, and
     * sortRationsByEcpm reorders it in place.
     */
    private List<RandomInterstitialAdBean> rations = new ArrayList<RandomInterstitialAdBean>();
    /**
     * Sum of the weight2 values of accepted entries, reset at the start of each parse.
     */
    private double secondaryWeightTotal = 0;
    /**
     * Sum of the weight1 values of accepted entries. It sets the range of selectRation's random
     * draw.
     */
    private double weightTotal = 0;
    /**
     * Set while sortRationsByEcpm has a request in flight, so an overlapping call returns at once
     * instead of sending a second request.
     */
    private volatile boolean loading;
    private static Random random = new Random();
    /**
     * Static, so it is shared across instances. It stays empty until a config containing "version"
     * is parsed.
     */
    private static String VERSION = "";
    private static SdkInfo instance = null;
    /**
     * Starts at 0 and is changed only by parseConfig from the switch_model value.
     */
    private int switchMode = 0;// 0，根据优先级出插屏；1，出ecpm最高的
    /**
     * True only after a sort has moved at least one source to the front. selectRation needs both
     * this flag and mode 1 before it returns the head.
     */
    private boolean ecpmSorted;

    /**
     * Creation is guarded by the class lock, so only one instance is ever built. The first call's
     * context and publisherId win, and later publisherId arguments are ignored. Keeping only the
     * application context means an Activity passed in is not held for the life of the process.
     */
    public static SdkInfo getInstance(Context context, String publisherId) {
        synchronized (SdkInfo.class) {
            if (null == instance) {
                instance = new SdkInfo(context.getApplicationContext(),
                        publisherId);
            }
        }
        return instance;
    }

    private SdkInfo(Context context, String publisherId) {
        LogUtils.i("RandomInterstitialAdManager", "Creating AdSwitchManager...");
        this.context = context;
        this.publisherId = publisherId;
    }

    /**
     * Takes milliseconds. -1 makes the next fetchConfig download regardless of the stored
     * timestamp.
     */
    public void setConfigExpiry(long configExpiry) {
        this.configExpiry = configExpiry;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Blocks the calling thread on network I/O whenever the cache is stale. Whatever string it
     * ends with, fresh, cached or null, is handed to parseConfig, so a failed download falls back
     * to the previously stored config.
     */
    public void fetchConfig() {
        SharedPreferences prefs = this.context.getSharedPreferences(
                this.publisherId, Context.MODE_PRIVATE);
        String jsonString = prefs.getString("config", null);
        long timestamp = prefs.getLong("timestamp", -1L);
        LogUtils.d("RandomInterstitialAdManager", "Prefs{" + this.publisherId
                + "}: {" + "\"config" + "\": \"" + jsonString + "\"" + ", "
                + "\"" + "timestamp" + "\": " + timestamp + "}");
        // A download happens when there is no stored config, when expiry is -1, or when the expiry
        // has passed. For example, timestamp 1,000,000 with expiry 1,800,000 stays cached until
        // 2,800,000 ms. A config stored without a timestamp reads as -1, which is always expired.
        if ((null == jsonString)
                || (-1L == this.configExpiry)
                || (System.currentTimeMillis() >= timestamp + this.configExpiry)) {
            LogUtils.i("RandomInterstitialAdManager",
                    "Stored config info not present or expired, fetching fresh data");

            // A download happens only on a 200 status with a body. Any other status, or an
            // exception, leaves jsonString as the cached value.
            HttpClient httpClient = new DefaultHttpClient();
            String url = "http://adm.adconfig.example/adloopconfig?publisher="
                    + this.publisherId + "&ver=" + "2.3.3" + "&ct="
                    + "1";
            HttpGet httpGet = new HttpGet(url);
            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                LogUtils.d("RandomInterstitialAdManager",
                        httpResponse.getStatusLine().toString());
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = httpResponse.getEntity();
                    if (entity != null) {
                        // A Simple JSON Response Read
                        InputStream instream = entity.getContent();
                        // This can be null if the stream fails, and that null is what gets stored
                        // and then parsed below.
                        jsonString = convertStreamToString(instream);
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putString("config", jsonString);
                        // Records the fetch time that the expiry check above measures against.
                        prefsEditor.putLong("timestamp",
                                System.currentTimeMillis());
                        prefsEditor.commit();
                    }
                } else {
                    LogUtils.d("RandomInterstitialAdManager",
                            "Can not estabish connection to server, check the network please!");
                }
            } catch (ClientProtocolException e) {
                LogUtils.e("RandomInterstitialAdManager",
                        "Caught ClientProtocolException in fetchConfig()", e);
            } catch (IOException e) {
                LogUtils.e("RandomInterstitialAdManager",
                        "Caught IOException in fetchConfig()", e);
            } finally {
                // In finally, so connections are released whether the request succeeded, got a bad
                // status or threw.
                httpClient.getConnectionManager().shutdown();
            }

        } else {
            LogUtils.i("RandomInterstitialAdManager",
                    "Using stored config data");
        }
        // The expiry this parse sets only takes effect on the next fetchConfig call.
        parseConfig(jsonString);
    }

    /**
     * "version", "control" and "switch_model" are optional. A missing or non-array "ad" throws
     * JSONException, which leaves the previous rations and totals in place. Null input and other
     * parse failures are reported and logged rather than thrown.
     */
    private void parseConfig(String data) {
        LogUtils.d("RandomInterstitialAdManager", "Received jsonString: " + data);

        try {
            JSONObject json = new JSONObject(data);
            if (null != json.opt("version")) {
                VERSION = json.getString("version");
            }
            if (null != json.opt("control")) {
                JSONObject controlJSON = json.getJSONObject("control");
                parseControl(controlJSON);
            }
            // "0" selects mode 1 and "1" selects mode 0. Any other value leaves the current mode
            // unchanged.
            if (null != json.opt("switch_model")) {
                String model = json.getString("switch_model");
                if (model.equals("0")) {
                    switchMode = 1;
                } else if (model.equals("1")) {
                    switchMode = 0;
                }
            }
            JSONArray rationsJSON = json.getJSONArray("ad");

            parseRations(rationsJSON);
        } catch (JSONException e) {
            ExceptionReporter.getInstance().report(
                    new Exception("data:" + data, e));
            LogUtils.e("RandomInterstitialAdManager",
                    "Unable to parse response from JSON. This may or may not be fatal.",
                    e);
            // This is not final: the check below sets ready back to true if a list kept from an
            // earlier parse is non-empty.
            this.ready = false;
        } catch (NullPointerException e) {
            ExceptionReporter.getInstance().report(e);
            LogUtils.e("RandomInterstitialAdManager",
                    "Unable to parse response from JSON. This may or may not be fatal.",
                    e);
            this.ready = false;
        }
        // Runs after both success and failure. A new empty list leaves ready at whatever it was
        // before.
        if ((this.rations != null) && !this.rations.isEmpty()) {
            this.ready = true;
        }
    }

    /**
     * Builds a fresh local list and assigns the field only after the loop, so the old list stays
     * in the field until then. The weight totals, by contrast, are reset immediately.
     */
    private void parseRations(JSONArray rationsJSON) {
        List<RandomInterstitialAdBean> rations = new ArrayList<RandomInterstitialAdBean>();
        secondaryWeightTotal = 0;
        weightTotal = 0;
        int length = rationsJSON.length();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject rationJSON = rationsJSON.getJSONObject(i);

                // "id" and "weight1" are required. A missing or non-integer value throws
                // JSONException, which skips only this entry.
                int id = rationJSON.getInt("id");
                int weight = rationJSON.getInt("weight1");
                int secondaryWeight = 0;
                if (rationJSON.has("weight2")) {
                    secondaryWeight = rationJSON.getInt("weight2");
                }
                // Entries whose two weights are both zero or below are dropped. weight1 is stored
                // with setAdStyle, which selectRation reads back with getAdStyle, and weight2 is
                // stored with setAdType.
                if ((weight > 0) || (secondaryWeight > 0)) {
                    RandomInterstitialAdBean ration = new RandomInterstitialAdBean();
                    ration.setId(id);
                    ration.setAdType(secondaryWeight);
                    ration.setAdStyle(weight);
                    ration.setPublisherId(this.publisherId);

                    // Only ids 1, 2, 4, 9, 10, 11, 12 and 13 can be accepted, because there is no
                    // default branch. Each case adds to both totals and to the list only after all
                    // of its checks pass. A failed check breaks out, leaving the totals unchanged.
                    switch (ration.getId()) {
                        // Id 1 needs no class check and no appid. Its key is the publisherId, and
                        // chargeid fields are ignored.
                        case 1:
                            ration.setKey(this.publisherId);
                            weightTotal += weight;
                            secondaryWeightTotal += secondaryWeight;
                            rations.add(ration);
                            break;

                        // Id 2 needs its class to be loadable and a non-empty appid. chargeid goes
                        // to the landing page, and chargeid2 is not read.
                        case 2:
                            if (!AdGlobals
                                    .isClassAvailable("com.baidu.mobads.InterstitialAd")) {
                                LogUtils.e("RandomInterstitialAdManager",
                                        "Some jar file is lost, check the classpath please!");
                                break;
                            }
                            if (null == rationJSON.opt("appid"))
                                break;
                            ration.setKey(rationJSON.getString("appid"));
                            if (TextUtils.isEmpty(ration.getKey()))
                                break;
                            if (rationJSON.opt("chargeid") != null) {
                                ration.setLandingPage(rationJSON.getString("chargeid"));
                            }
                            weightTotal += weight;
                            secondaryWeightTotal += secondaryWeight;
                            rations.add(ration);
                            break;

                        // Ids 4, 10, 11, 12 and 13 follow this pattern: a loadable class, a
                        // non-empty appid as key, an optional chargeid as landing page, and an
                        // optional chargeid2 as image URL.
                        case 4:
                            if (!AdGlobals
                                    .isClassAvailable("com.qq.e.ads.InterstitialAd")) {
                                LogUtils.e("RandomInterstitialAdManager",
                                        "Some jar file is lost, please check the classpath!");
                                break;
                            }
                            if (null == rationJSON.opt("appid"))
                                break;
                            ration.setKey(rationJSON.getString("appid"));
                            if (TextUtils.isEmpty(ration.getKey()))
                                break;
                            if (rationJSON.opt("chargeid") != null) {
                                ration.setLandingPage(rationJSON.getString("chargeid"));
                            }
                            if (rationJSON.opt("chargeid2") != null) {
                                ration.setImageUrl(rationJSON.getString("chargeid2"));
                            }
                            weightTotal += weight;
                            secondaryWeightTotal += secondaryWeight;
                            rations.add(ration);
                            break;

                        case 13:
                            if (!AdGlobals
                                    .isClassAvailable("net.testin.android.st.SpotManager")) {
                                LogUtils.e("RandomInterstitialAdManager",
                                        "Some jar file is lost, please check the classpath!");
                                break;
                            }
                            if (null == rationJSON.opt("appid"))
                                break;
                            ration.setKey(rationJSON.getString("appid"));
                            if (TextUtils.isEmpty(ration.getKey()))
                                break;
                            if (rationJSON.opt("chargeid") != null) {
                                ration.setLandingPage(rationJSON.getString("chargeid"));
                            }
                            if (rationJSON.opt("chargeid2") != null) {
                                ration.setImageUrl(rationJSON.getString("chargeid2"));
                            }
                            weightTotal += weight;
                            secondaryWeightTotal += secondaryWeight;
                            rations.add(ration);
                            break;

                        // Id 9 also checks for an adapter class in this SDK's own package. Unlike
                        // the other ids, it is dropped when chargeid2 is missing or empty.
                        case 9:
                            if (!AdGlobals
                                    .isClassAvailable("com.fennelin.ecom.mads.adapters.BdApiAdapter")) {
                                LogUtils.e("RandomInterstitialAdManager",
                                        "Some jar file is lost, please check the classpath!");
                                break;
                            }
                            if (null == rationJSON.opt("appid"))
                                break;
                            ration.setKey(rationJSON.getString("appid"));
                            if (TextUtils.isEmpty(ration.getKey()))
                                break;
                            if (rationJSON.opt("chargeid") != null) {
                                ration.setLandingPage(rationJSON.getString("chargeid"));
                            }
                            if (rationJSON.opt("chargeid2") != null) {
                                ration.setImageUrl(rationJSON.getString("chargeid2"));
                            }
                            if (TextUtils.isEmpty(ration.getImageUrl()))
                                break;
                            weightTotal += weight;
                            secondaryWeightTotal += secondaryWeight;
                            rations.add(ration);
                            break;

                        case 10:
                            if (!AdGlobals
                                    .isClassAvailable("com.mediav.ads.sdk.interfaces.IMvBannerAd")) {
                                LogUtils.e("RandomInterstitialAdManager",
                                        "Some jar file is lost, please check the classpath!");
                                break;
                            }
                            if (null == rationJSON.opt("appid"))
                                break;
                            ration.setKey(rationJSON.getString("appid"));
                            if (TextUtils.isEmpty(ration.getKey()))
                                break;
                            if (rationJSON.opt("chargeid") != null) {
                                ration.setLandingPage(rationJSON.getString("chargeid"));
                            }
                            if (rationJSON.opt("chargeid2") != null) {
                                ration.setImageUrl(rationJSON.getString("chargeid2"));
                            }
                            weightTotal += weight;
                            secondaryWeightTotal += secondaryWeight;
                            rations.add(ration);
                            break;

                        case 11:
                            if (!AdGlobals
                                    .isClassAvailable("cn.domob.android.ads.InterstitialAd")) {
                                LogUtils.e("RandomInterstitialAdManager",
                                        "Some jar file is lost, please check the classpath!");
                                break;
                            }
                            if (null == rationJSON.opt("appid"))
                                break;
                            ration.setKey(rationJSON.getString("appid"));
                            if (TextUtils.isEmpty(ration.getKey()))
                                break;
                            if (rationJSON.opt("chargeid") != null) {
                                ration.setLandingPage(rationJSON.getString("chargeid"));
                            }
                            if (rationJSON.opt("chargeid2") != null) {
                                ration.setImageUrl(rationJSON.getString("chargeid2"));
                            }
                            weightTotal += weight;
                            secondaryWeightTotal += secondaryWeight;
                            rations.add(ration);
                            break;

                        case 12:
                            if (!AdGlobals
                                    .isClassAvailable("com.adsmogo.interstitial.AdsMogoInterstitialManager")) {
                                LogUtils.e("RandomInterstitialAdManager",
                                        "Some jar file is lost, please check the classpath!");
                                break;
                            }
                            if (null == rationJSON.opt("appid"))
                                break;
                            ration.setKey(rationJSON.getString("appid"));
                            if (TextUtils.isEmpty(ration.getKey()))
                                break;
                            if (rationJSON.opt("chargeid") != null) {
                                ration.setLandingPage(rationJSON.getString("chargeid"));
                            }
                            if (rationJSON.opt("chargeid2") != null) {
                                ration.setImageUrl(rationJSON.getString("chargeid2"));
                            }
                            weightTotal += weight;
                            secondaryWeightTotal += secondaryWeight;
                            rations.add(ration);
                            break;

                    }
                }
            } catch (JSONException e) {
                ExceptionReporter.getInstance().report(e);
                LogUtils.e(
                        "RandomInterstitialAdManager",
                        "JSONException in parsing ad JSON. This may or may not be fatal.",
                        e);
            }
        }
        this.rations = rations;
    }

    /**
     * Converts minutes to milliseconds, so 15 gives 900,000. A value of 0 makes every later
     * fetchConfig download. If the key is missing, the error is reported and the expiry is left as
     * it was.
     */
    private void parseControl(JSONObject controlJSON) {
        try {
            setConfigExpiry(controlJSON.getLong("configExpireMinutes") * 60L * 1000L);
        } catch (JSONException e) {
            ExceptionReporter.getInstance().report(e);
            LogUtils.e("RandomInterstitialAdManager",
                    "JSONException in parsing control JSON. This may or may not be fatal.",
                    e);
        }
    }

    /**
     * Reads line by line with an 8192-char buffer and the platform default charset, then rejoins
     * with '\n'. For example, "a\r\nb" becomes "a\nb\n". The stream is always closed. A read
     * failure returns null, and because the return in finally overrides, a close failure also
     * returns null even after a successful read.
     */
    private String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is),
                8192);
        StringBuilder sb = new StringBuilder();

        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
        } catch (IOException e) {
            ExceptionReporter.getInstance().report(e);
            LogUtils.e("RandomInterstitialAdManager",
                    "Caught IOException in convertStreamToString()", e);
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                ExceptionReporter.getInstance().report(e);
                LogUtils.e("RandomInterstitialAdManager",
                        "Caught IOException in convertStreamToString()", e);
                return null;
            }
        }

        return sb.toString();
    }

    /**
     * Synchronized on the same lock as the reorder in sortRationsByEcpm, so a draw never sees a
     * half-moved list. In mode 1 after a successful sort, it returns the head, or null when the
     * list is empty.
     */
    public synchronized RandomInterstitialAdBean selectRation() {
        if (switchMode == 1 && ecpmSorted) {
            if (rations != null && rations.size() > 0) {
                LogUtils.i("RandomInterstitialAdManager", "getRation"
                        + rations.get(0).toString());
                return rations.get(0);
            }
            return null;
        }
        // Weighted draw. With weights [3, 1] the total is 4: a dart of 2.5 stops at the first
        // source (sum 3), and a dart of 3.5 passes it and stops at the second (sum 4). If no
        // running sum reaches the dart, the last source is returned. An empty list returns null.
        double dart = random.nextDouble() * weightTotal;
        double sum = 0;
        RandomInterstitialAdBean ration = null;

        LogUtils.d("RandomInterstitialAdManager", "Dart is <" + dart
                + "> of <" + weightTotal + ">");
        for (Iterator<RandomInterstitialAdBean> iterator = rations
                .iterator(); iterator.hasNext(); ) {
            ration = iterator.next();

            sum += ration.getAdStyle();
            if (sum >= dart) {
                break;
            }
        }

        if (LogUtils.isDebug() && (ration != null)) {
            LogUtils.d("RandomInterstitialAdManager", ration.getId()
                    + " provide service, and weight is " + ration.getAdStyle());
        }

        return ration;
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Blocks on network I/O. It returns without changing anything when the list is empty, when the
     * mode is 0, or when another call is already loading.
     */
    public void sortRationsByEcpm() {
        // Cleared first, so every early return or failure leaves selectRation on the weighted
        // draw.
        ecpmSorted = false;
        if (rations == null || rations.size() == 0) {
            LogUtils.i("RandomInterstitialAdManager", "getPlatformSortInfo return adList is null");
            return;
        }
        if (switchMode == 0) {
            LogUtils.i("RandomInterstitialAdManager",
                    "getPlatformSortInfo return ecpm is turn off");
            return;
        }
        LogUtils.i("RandomInterstitialAdManager", "getPlatformSortInfo");

        if (loading) {
            LogUtils.i("RandomInterstitialAdManager", "getPlatformSortInfo return isLoading");
            return;
        }
        try {
            loading = true;
            HttpClient httpClient = new DefaultHttpClient();
            AdServerSettings adServerSettings = new AdServerSettings();
            adServerSettings.addSetting("sty", "6");
            // The first two "_"-separated parts of publisherId are sent as muid and mmid.
            if (null != publisherId) {
                String[] tmp = publisherId.split("_");
                adServerSettings.addSetting("muid", tmp[0]);
                adServerSettings.addSetting("mmid", tmp[1]);
            }
            String url = adServerSettings.getRequestUrl();
            // Appends the current ids in list order. For example, ids 1, 2 and 4 give
            // "&ecpm=1;2;4".
            url += "&ecpm=" + joinRationIds();
            if (LogUtils.isDebug()) {
                LogUtils.i("RandomInterstitialAdManager",
                        "getPlatformSortInfo ecpm " + url);
            }
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            LogUtils.d("RandomInterstitialAdManager",
                    httpResponse.getStatusLine().toString());
            LogUtils.i("RandomInterstitialAdManager",
                    "getPlatformSortInfo response code = "
                            + httpResponse.getStatusLine().getStatusCode());
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    // A Simple JSON Response Read
                    InputStream instream = entity.getContent();
                    String result = convertStreamToString(instream);
                    LogUtils.i("RandomInterstitialAdManager", "getPlatformSortInfo jsonString  = " + result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject json = new JSONObject(result);
                            // A non-empty "ideaid" is stored with setAdId on the source with id 1,
                            // if that source is present.
                            if (json.opt("ideaid") != null) {
                                String adId = json.getString("ideaid");
                                if (!TextUtils.isEmpty(adId)) {
                                    if (rations != null && rations.size() > 0) {
                                        RandomInterstitialAdBean ration = findRationById(1,
                                                rations);
                                        if (ration != null) {
                                            LogUtils.i("RandomInterstitialAdManager", "getPlatformSortInfo   ration.setAdId(adId)  = " + adId);

                                            ration.setAdId(adId);
                                        }
                                    }
                                }
                            }
                            if (json.opt("ecpm") != null) {
                                String ecpm = json.getString("ecpm");
                                // Returns early, but the finally block still clears loading.
                                if (TextUtils.isEmpty(ecpm)) {
                                    return;
                                }
                                if (rations != null && rations.size() > 0) {
                                    // Each ";"-separated id is looked up. Unparseable text becomes
                                    // 0, which matches nothing, because parseRations only accepts
                                    // the nonzero ids in its switch.
                                    String[] ecpmList = ecpm.split(";");
                                    List<RandomInterstitialAdBean> newRations = new ArrayList<RandomInterstitialAdBean>();

                                    for (String id : ecpmList) {
                                        LogUtils.i("RandomInterstitialAdManager", "getPlatformSortInfo  id  = " + id);
                                        int platformId = 0;
                                        try {
                                            platformId = Integer.parseInt(id);
                                        } catch (NumberFormatException e) {
                                            LogUtils.d("RandomInterstitialAdManager", "parse ecpm platform id error");
                                        }
                                        RandomInterstitialAdBean ration = findRationById(platformId, rations);
                                        if (ration != null) {
                                            // findRationById returns the same object for a
                                            // repeated id, so contains keeps that source from
                                            // being added twice.
                                            if (!newRations.contains(ration)) {
                                                newRations.add(ration);
                                            }
                                        }

                                    }
                                    if (newRations != null && newRations.size() > 0) {
                                        synchronized (this) {
                                            LogUtils.i("RandomInterstitialAdManager", "getPlatformSortInfo  old  = "
                                                    + Arrays.toString(rations.toArray()));
                                            // Moves the listed sources to the front in reply
                                            // order, and the rest keep their relative order. For
                                            // example, [1, 2, 4] with "4;1" becomes [4, 1, 2].
                                            rations.removeAll(newRations);
                                            rations.addAll(0, newRations);
                                            ecpmSorted = true;
                                            LogUtils.i("RandomInterstitialAdManager", "getPlatformSortInfo  new  = "
                                                    + Arrays.toString(rations.toArray()));
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            LogUtils.e("RandomInterstitialAdManager", "getPlatformSortInfo parse json", e);
                        }

                    }
                }
            } else {
                LogUtils.w("RandomInterstitialAdManager",
                        "getPlatformSortInfo error response code = "
                                + httpResponse.getStatusLine().getStatusCode());
            }
        } catch (ClientProtocolException e) {

            LogUtils.e("RandomInterstitialAdManager",
                    "Caught ClientProtocolException in getPlatformSortInfo()", e);
        } catch (IOException e) {
            LogUtils.e("RandomInterstitialAdManager",
                    "Caught IOException in getPlatformSortInfo()", e);
        } finally {
            // Runs on every exit path, including the early return for an empty ecpm, so later
            // calls are not locked out.
            loading = false;
        }
    }

    /**
     * Joins ids with ";" and no trailing separator. An empty list gives "".
     */
    private String joinRationIds() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rations.size(); i++) {
            sb.append(rations.get(i).getId());
            if (i != rations.size() - 1) {
                sb.append(";");
            }
        }
        return sb.toString();
    }

    /**
     * Linear scan that returns the first source with a matching id, or null if none matches.
     */
    private static RandomInterstitialAdBean findRationById(int id, List<RandomInterstitialAdBean> adlist) {
        for (RandomInterstitialAdBean ration : adlist) {
            if (ration.getId() == id) {
                return ration;
            }

        }

        return null;
    }
}
