/*
 * Static helpers that give the SDK device, network, screen, battery and app facts, all resolved
 * through one application context set by setContext. Several values are cached in static fields
 * after first use: the WebView user agent, the device id, the fallback UUID read from a private
 * file, and the WindowManager. DisplayMetrics is one shared object, refilled on each screen query.
 * Most methods use the context without a null check, so setContext must run before them. Methods
 * that touch telephony, Wi-Fi or location services rely on the permissions that validPermission
 * checks.
 */
package com.fennelin.ecom.mads.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.UUID;

/**
 * General Utilities class for the AdService
 */
public class SDKUtils {
    /**
     * The application context.
     */
    private static Context appContext;

    /**
     * Filled once from a throwaway WebView by setContext or getUserAgent, then reused.
     */
    private static String USER_AGENT = null;

    /**
     * UUID used for device identification. Used only when telephony is not available.
     */
    private static String fennelinUuid;

    /**
     * Looked up on the first getDeviceId call and reused afterward.
     */
    private static TelephonyManager telephonyManager;

    /**
     * Holds the telephony id or else the UUID fallback. If both fail it stays null and is looked
     * up again on the next call.
     */
    private static String deviceId;

    /**
     * One shared instance refilled on every getDisplayMetrics call, so a caller that keeps the
     * object sees later values.
     */
    private static DisplayMetrics displayMetrics = new DisplayMetrics();

    private static WindowManager windowManager = null;

    /**
     * 获取设备出口网络运营商
     * 1：中国移动  2：中国联通 3：中国电信 0：未知
     */
    public static int getNetProvider() {

        int netType = 0;

        Context context = getContext();

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The subscriber id is the IMSI, whose leading digits identify the carrier. The result is
        // 0 when the id is null or empty or when no listed prefix matches.
        String simOperator = manager.getSubscriberId();

        if (TextUtils.isEmpty(simOperator)) {
            return netType;
        }

        // 中国移动运营商
        if (simOperator.startsWith("46000") || simOperator.startsWith("46002")) {
            netType = 1;
        }
        // 中国联通
        else if (simOperator.startsWith("46001")) {
            netType = 2;
        }
        // 中国电信
        else if (simOperator.startsWith("46003")) {
            netType = 3;
        }

        return netType;

    }


    /**
     * Returns 7 with no active network, and 3 for Wi-Fi. For mobile it starts at 7 and becomes 2
     * for the APN "cmnet" or 1 for any other non-empty APN. The subtype then overrides this to 4
     * for the listed 3G types or 5 for LTE. Example: LTE on "cmnet" gives 5, while EDGE with no
     * extra info stays 7. Other network types, such as Ethernet, also stay 7.
     */
    public static int getNetworkType() {
        Context context = getContext();

        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = conn.getActiveNetworkInfo();

        int netType = 7;//未知

        if (networkInfo == null)
            return netType;

        int type = networkInfo.getType();
        if (type == ConnectivityManager.TYPE_MOBILE) {
            String extraInfo = networkInfo.getExtraInfo();
            if (!StringUtils.isEmpty(extraInfo)) {
                // 移动网络
                netType = (extraInfo.toLowerCase().equals("cmnet") ? 2 : 1);
            }
            int subType = networkInfo.getSubtype();
            // 3G
            if (subType == TelephonyManager.NETWORK_TYPE_HSDPA || subType == TelephonyManager.NETWORK_TYPE_HSPA || subType == TelephonyManager.NETWORK_TYPE_HSPAP
                    || subType == TelephonyManager.NETWORK_TYPE_HSUPA
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || subType == TelephonyManager.NETWORK_TYPE_EVDO_0 || subType == TelephonyManager.NETWORK_TYPE_EVDO_B || subType == TelephonyManager.NETWORK_TYPE_EHRPD
                    || subType == TelephonyManager.NETWORK_TYPE_UMTS) {
                netType = 4;
            }
            // 4G
            else if (subType == TelephonyManager.NETWORK_TYPE_LTE) {
                netType = 5;
            }
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            // wifi网路
            netType = 3;
        }

        return netType;
    }

    /**
     * 校验权限
     */
    public static boolean validPermission() {

        // Returns false at the first of the five permissions not granted, and true only when all
        // five are granted. appContext is used directly, so setContext must have run.
        PackageManager pm = appContext.getPackageManager();

        String pkgName = appContext.getPackageName();
        // 网络权限
        int ret = pm.checkPermission("android.permission.INTERNET", pkgName);
        if (ret != PackageManager.PERMISSION_GRANTED)
            return false;
        // 网络状态权限
        ret = pm.checkPermission("android.permission.ACCESS_NETWORK_STATE", pkgName);
        if (ret != PackageManager.PERMISSION_GRANTED)
            return false;
        // 存储权限
        ret = pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", pkgName);
        if (ret != PackageManager.PERMISSION_GRANTED)
            return false;
        ret = pm.checkPermission("android.permission.READ_PHONE_STATE", pkgName);
        if (ret != PackageManager.PERMISSION_GRANTED)
            return false;

        //WIFI权限
        ret = pm.checkPermission("android.permission.ACCESS_WIFI_STATE", pkgName);
        if (ret != PackageManager.PERMISSION_GRANTED)
            return false;
        return true;

    }

    public static String getMobileNumber() {
        TelephonyManager mTelephonyMgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony service can return null or an empty string when the number is unknown.
        return mTelephonyMgr.getLine1Number();
    }

    public static String getLocalIpAddress() {
        try {
            // Returns the first non-loopback address, IPv4 or IPv6, in interface enumeration
            // order. It returns null when there is none or on a SocketException.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            ExceptionReporter.getInstance().report(ex);
        }
        return null;
    }


    public static String getSimNum() {
        TelephonyManager mTelephonyMgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String simSerial = mTelephonyMgr.getSimSerialNumber();
        // A missing serial is returned as an empty string rather than null.
        if (simSerial == null) {
            return "";
        }
        return simSerial;
    }

    /**
     * 获得wifi的Mac地址
     */
    public static String getMacAddr() {
        WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String mac = info.getMacAddress();
        return mac;

    }

    /**
     * Example: 10 dp at density 2.75 gives 27.5 + 0.5, truncated to 28 px.
     */
    public static int dipToPx(Context context, float dpValue) {
        return roundUp(dpValue * context.getResources().getDisplayMetrics().density);
    }

    public static int roundUp(float f) {
        // Adding 0.5 before truncation rounds halves up for non-negative input. Negative input
        // rounds toward zero after the shift, so -1.7 gives -1.
        return (int) (f + 0.5f);
    }


    /**
     * Set the AdService context.
     */
    public static void setContext(Context context) {
        if (null == context) {
            throw new NullPointerException("Context can not be null!");
        }

        // Only the application context is kept, so no Activity is retained by the static field.
        appContext = context.getApplicationContext();

        try {
            // Only the first setContext builds a WebView. A failure is reported and leaves the
            // agent null, so getUserAgent tries again later.
            if (null == USER_AGENT) {
                WebView webView = new WebView(getContext());
                USER_AGENT = webView.getSettings().getUserAgentString();
                webView.stopLoading();
                webView.destroy();
                webView = null;
            }
        } catch (Exception e) {
            ExceptionReporter.getInstance().report(e);
            LogUtils.e("SDKUtils", "getPackageInfo error", e);
        }
    }

    /**
     * Returns the application context set by {@link #setContext(Context)}.
     */
    public final static Context getContext() {
        return appContext;
    }

    public static String getUserAgent() {
        // Uses the same lazy build as setContext, but an exception here propagates to the caller.
        if (null == USER_AGENT) {
            WebView webView = new WebView(getContext());
            USER_AGENT = webView.getSettings().getUserAgentString();
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        return USER_AGENT;
    }

    /**
     * Returns true if the device is connected or connecting.
     *
     * @return True if online, or if the network state can not be checked.
     */
    public static boolean isOnline() {
        return isOnline(getContext());
    }

    public static boolean isOnline(Context context) {
        // If not granted, assume online.
        if (context.getPackageManager().checkPermission("android.permission.ACCESS_NETWORK_STATE",
                context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.w("SDKUtils",
                    "Access Network State not granted in Manifest - assuming ONLINE.");
            return true;
        }
        // Got permission, check network state
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            return conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
                    || conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED
                    || conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTING
                    || conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTING;
        } catch (Exception e) {
            LogUtils.w("SDKUtils", "Exception in getNetworkInfo - assuming ONLINE.");
        }
        return true;
    }

    private static WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    private static DisplayMetrics getDisplayMetrics() {
        // Redundant with getWindowManager's own check, but harmless. Each call refills the shared
        // metrics from the default display.
        if (windowManager == null) {
            windowManager = SDKUtils.getWindowManager();
        }
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    public static float getDensity() {
        return getDisplayMetrics().density;
    }

    public static int getDensityDpi() {
        return getDisplayMetrics().densityDpi;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static String getDeviceId() {
        if (null == deviceId) {
            if (null == telephonyManager) {
                telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            }
            try {
                // Only SecurityException is caught here. A null id, whether from a missing
                // permission or a device without telephony, falls through to the UUID below.
                deviceId = telephonyManager.getDeviceId();
            } catch (SecurityException e) {
                ExceptionReporter.getInstance().report(e);
                LogUtils.w("SDKUtils", "TelephonyManager not available, using replacement UID.");
            }
            // no id from telephony, allowed or not, falls back to the kept UUID
            if (null == deviceId) {
                deviceId = getCookieReplStr();
            }
        }
        return deviceId;
    }

    private static void writeRandomUuid(File file) throws IOException {
        // Writes a random UUID in the platform default charset, replacing any earlier contents.
        FileOutputStream out = new FileOutputStream(file);
        String uuid = UUID.randomUUID().toString();
        try {
            out.write(uuid.getBytes());
        } finally {
            out.close();
        }
    }

    private static String readFile(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        byte[] bytes;
        try {
            // The int cast of the file length relies on the file being the short UUID written by
            // writeRandomUuid.
            bytes = new byte[(int) f.length()];
            f.readFully(bytes);
        } finally {
            f.close();
        }
        return new String(bytes);
    }

    /**
     * Returns a UUID kept in a private file as a replacement for the device id, if TELEPHONY service is not
     * available.
     */
    public static synchronized String getCookieReplStr() {
        // synchronized keeps two first callers from both writing a UUID. The file persists, so the
        // same id is returned after restarts until app data is cleared. On an error it returns
        // null and the next call retries.
        if (null == fennelinUuid) {
            File file = new File(getContext().getFilesDir(), ".easouuid");
            try {
                if (!file.exists()) {
                    writeRandomUuid(file);
                }
                fennelinUuid = readFile(file);
            } catch (Exception e) {
                ExceptionReporter.getInstance().report(e);
            }
        }
        return fennelinUuid;
    }

    public static int getBatteryLevel() {
        // the sticky broadcast is read again on every call, so the state is current
        IntentFilter ifilt = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver just returns the last sticky ACTION_BATTERY_CHANGED intent.
        Intent batteryIntent = getContext().registerReceiver(null, ifilt);
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level == -1 || scale == -1) {
            return 0;
        }
        // Example: level 45 and scale 50 give 90. Any missing extra gives 0 instead.
        float f = ((float) level / scale) * 100;
        return (int) f;
    }

    public static boolean isGPSActive() { /* Will return true if we have an active GPS provider */
        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            ExceptionReporter.getInstance().report(e);
            LogUtils.w("SDKUtils", "Access fine location not allowed by app - assuming no GPS");
            return false;
        }
    }

    public static boolean isChargerConnected() {
        // the sticky broadcast is read again on every call, so the state is current
        IntentFilter ifilt = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryIntent = getContext().registerReceiver(null, ifilt);
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Only AC and USB count, so other plug types, such as wireless, give false.
        return (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB);
    }

    public static boolean isPortrait() {

        // Rotation is relative to the display's natural orientation. On a device that is naturally
        // landscape, ROTATION_0 means landscape, yet this still returns true.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
    }

    public static boolean isWifi() {

        Context context = getContext();

        // This uses the opposite default to isOnline: missing permission or an exception gives
        // false.
        if (context.getPackageManager().checkPermission("android.permission.ACCESS_NETWORK_STATE", context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.w("SDKUtils", "Access Network State not granted in Manifest - assuming mobile connection.");
            return false;
        }
        // Got permission, check network state
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            return conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED
                    || conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTING;
        } catch (Exception e) {
            ExceptionReporter.getInstance().report(e);
            LogUtils.w("SDKUtils", "Exception in getNetworkInfo - assuming mobile connection.");
        }
        return false;
    }

    public static Bitmap getImageBitmap(String url) {
        // This is a blocking network fetch, so it must run off the main thread. The result is null
        // on an IOException or when the stream cannot be decoded.
        Bitmap bm = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            try {
                bm = BitmapFactory.decodeStream(bis);
            } finally {
                bis.close();
                is.close();
            }
        } catch (IOException e) {
            ExceptionReporter.getInstance().report(e);
            LogUtils.e("SDKUtils", "Error getting bitmap", e);
        }
        return bm;
    }

    public static String getPackageName() {
        return appContext.getPackageName();
    }

    public static String getAppVersion() {
        // Returns null when the package is not found or has no versionName.
        String version = null;
        try {

            PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    public static String getAppName() {


        ApplicationInfo applicationInfo = appContext.getApplicationInfo();
        // loadLabel falls back to the package name when the app has no label.
        String appName = applicationInfo.loadLabel(appContext.getPackageManager()).toString();
        return appName;
    }

}
