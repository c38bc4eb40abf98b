// Stand-in for the GDT ad SDK (not available here): the options of a banner request.
package com.qq.e.ads;

public class AdRequest {

	private int refresh;

	public void setRefresh(int seconds) {
		this.refresh = seconds;
	}

	public int getRefresh() {
		return refresh;
	}
}
