package com.fennelin.ecom.mads.adtypes;

/**
 * Any other action: the target opens in the system browser.
 */
public class DefaultAdKind extends FullscreenAdKind {
}
