package com.fennelin.ecom.mads.adtypes;

/**
 * e=3: hands the target to whichever app views it.
 */
public class NativeAdKind extends FullscreenAdKind {
}
