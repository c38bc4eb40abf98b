/*
 * Base class for banner ad adapters. createAdapter maps an AdRation id to an adapter class, loads
 * it by reflection and calls its (AdSwitchLayout, AdRation) constructor. The static handle then
 * runs that adapter's own handle(flag) and returns it. Subclasses share the weakly held layout,
 * the ration and the destroyed flag, which their SDK callbacks read before acting.
 */
package com.fennelin.ecom.mads.adapters;

import android.text.TextUtils;

import com.fennelin.ecom.mads.AdRation;
import com.fennelin.ecom.mads.AdSwitchLayout;
import com.fennelin.ecom.mads.util.LogUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;

/**
 * 第三方广告适配器抽象PO
 */
public abstract class AdSwitchAdapter {
    /**
     * Weak, so an adapter does not keep the layout alive; every use must check get() for null.
     */
    protected final WeakReference<AdSwitchLayout> layoutRef;
    /**
     * Volatile, so a true value written by destroy() on one thread is seen by callbacks running on
     * another.
     */
    protected volatile boolean destroyed;
    protected AdRation ration;

    public AdSwitchAdapter(AdSwitchLayout adSwitchLayout, AdRation ration) {
        destroyed = false;

        layoutRef = new WeakReference<AdSwitchLayout>(adSwitchLayout);
        this.ration = ration;
    }

    /**
     * Ids 1, 2, 4, 8, 9 and 10 each map to one class name, and any other id goes straight to
     * noAdapter. Class.forName initializes the class, so adapter static blocks run on first
     * creation. getConstructor finds only a public constructor taking exactly (AdSwitchLayout,
     * AdRation). A missing class, a missing constructor or a throwing constructor is caught, its
     * stack trace printed, and null returned through noAdapter.
     */
    private static AdSwitchAdapter createAdapter(AdSwitchLayout adSwitchLayout, AdRation ration) {
        String adapterName = null;

        switch (ration.getId()) {
            case 1:
                adapterName = "com.fennelin.ecom.mads.adapters.FennelinAdapter";
                break;
            case 2:
                adapterName = "com.fennelin.ecom.mads.adapters.BaiduAdapter";
                break;
            case 4:		// 腾讯广点通
                adapterName = "com.fennelin.ecom.mads.adapters.GdtAdapter";
                break;
            case 8:
                adapterName = "com.fennelin.ecom.mads.adapters.LeDianAdapter";
                break;
            case 9:
                adapterName = "com.fennelin.ecom.mads.adapters.BdApiAdapter";
                break;
            case 10:
                adapterName = "com.fennelin.ecom.mads.adapters.MvadAdapter";
                break;
            default:
                return noAdapter(adSwitchLayout, ration);
        }

        if (!TextUtils
                .isEmpty(adapterName)) {
            Constructor constructor = null;
            try {

                Class adapterClass = Class.forName(adapterName);
                if (adapterClass != null) {
                    constructor =
                            adapterClass
                                    .getConstructor(AdSwitchLayout.class,
                                            AdRation.class);

                    if (constructor != null)
                        return (AdSwitchAdapter) constructor.newInstance(adSwitchLayout, ration);
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        return noAdapter(adSwitchLayout, ration);
    }

    private static AdSwitchAdapter noAdapter(AdSwitchLayout adSwitchLayout,
                                             AdRation ration) {
        // Logs the unsupported id; the null returned is what handle turns into an exception.
        LogUtils.w("AdSwitchAdapter", "Unsupported ration id: " + ration.getId());

        return null;
    }

    /**
     * For example, id 3 has no mapping, so createAdapter yields null and this throws
     * Exception("Invalid adapter") instead of returning. A valid adapter has handle(flag) called
     * before it is returned.
     */
    public static AdSwitchAdapter handle(AdSwitchLayout adSwitchLayout, AdRation ration,
                                         boolean flag) throws Throwable {
        AdSwitchAdapter adapter = null;
        adapter = createAdapter(adSwitchLayout, ration);

        if (LogUtils.isDebug() && null != adapter) {
            LogUtils.d("AdSwitchAdapter", "getAdapter ---" + adapter.getClass().getName());
        }

        if (null != adapter) {
            LogUtils.d("AdSwitchAdapter", "Valid adapter, calling handle()");
            adapter.handle(flag);

            return adapter;
        }

        throw new Exception("Invalid adapter");
    }

    /**
     * In the banner adapters shown, a true flag asks the layout to schedule the next rotation when
     * it has a window.
     */
    public abstract void handle(boolean flag);

    /**
     * Only logs; subclasses override it to set destroyed and release SDK objects.
     */
    public void destroy() {
        LogUtils.d("AdSwitchAdapter", "Generic adapter will get destroyed");
    }

}
