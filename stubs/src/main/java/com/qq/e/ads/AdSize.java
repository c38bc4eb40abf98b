// Stand-in for the GDT ad SDK (not available here): banner sizes.
package com.qq.e.ads;

public enum AdSize {
	BANNER
}
