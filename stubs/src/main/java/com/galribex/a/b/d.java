// Stand-in for the mediation SDK that loads the galribex adapters (not available here): one ration,
// the network type it is served by and the key the network is given.
package com.galribex.a.b;

public class d {

	public int type;
	public String key;

	public d(int type, String key) {
		this.type = type;
		this.key = key;
	}
}
