/*
 * Holds the app context and a single package-install receiver, and has helpers for the ad view
 * size and for checking whether a class can be loaded. ensureInitialized does nothing until
 * appContext is set.
 */
package com.fennelin.ecom.mads;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import com.fennelin.ecom.mads.util.DeviceUtils;

public final class AdGlobals {
    public static Context appContext = null;
    private static AdBroadcastReceiver receiver;
    
    /**
     * Starts what the SDK needs before it waits for a downloaded package to be installed.
     */
    public static void ensureInitialized() {
        if (null != appContext) {
            registerPackageReceiver();
        }
    }

    /**
     * 监听应用安装/替换
     */
    public static void registerPackageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: URI, so without this scheme the filter would match
        // none of them.
        filter.addDataScheme("package");
        // Registers at most once per process, and appContext must be non-null on that first call.
        if (null == receiver) {
            receiver = new AdBroadcastReceiver();
            appContext.registerReceiver(receiver, filter);
        }
    }
    
    /**
     * Returns {width, height}: the width for the current orientation, and that width divided by
     * 7.1, both truncated. For example, 1080 gives {1080, 152}.
     */
    public static int[] getScreenSize() {
        
        // measured on every call, so a rotation gives the new orientation's size
        int[] screenSize = new int[2];
        float width;
        if(DeviceUtils.getScreenOrientation(appContext) == Configuration.ORIENTATION_LANDSCAPE) {
            width = DeviceUtils.getLandscapeWidth(appContext);
        } else {
            width = DeviceUtils.getPortraitWidth(appContext);
        }
        float height = width / 7.1f;
        screenSize[0] = (int)width;
        screenSize[1] = (int)height;
        
        return screenSize;
    }

    /**
     * Only ClassNotFoundException turns into false. Errors thrown while loading or initializing
     * the class propagate to the caller.
     */
    static boolean isClassAvailable(String className) {
        try {
            Class<?> cls = Class.forName(className);
            if (null == cls) {
                return false;
            }
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }
}
