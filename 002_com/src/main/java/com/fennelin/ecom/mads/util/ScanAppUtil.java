package com.fennelin.ecom.mads.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.fennelin.ecom.mads.SDKInitial;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the list of apps the user installed to the statistics server, once a process.
 */
public class ScanAppUtil {

	private static boolean uploaded = false;

	public static void uploadApp(Context context) {
		synchronized (ScanAppUtil.class) {
			if (uploaded) {
				return;
			}
			uploaded = true;
		}
		final Context appContext = context.getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				try {
					StringBuilder apps = new StringBuilder();
					List<PackageInfo> packages = appContext.getPackageManager().getInstalledPackages(0);
					for (PackageInfo info : packages) {
						if (null != info.applicationInfo
								&& (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
							if (apps.length() > 0) {
								apps.append(';');
							}
							apps.append(info.packageName);
						}
					}
					Map<String, String> params = new HashMap<String, String>();
					params.put("pn", appContext.getPackageName());
					params.put("mid", SDKUtils.getDeviceId());
					params.put("cid", SDKInitial.getChannelID());
					params.put("apps", apps.toString());
					HttpUtil.postForm("http://adm.stats.example/app", params);
				} catch (Exception e) {
					ExceptionReporter.getInstance().report(e);
				}
			}
		}.start();
	}
}
