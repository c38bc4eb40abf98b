// Stand-in for the mediation SDK that loads the galribex adapters (not available here): its log.
package com.galribex.a;

import android.util.Log;

public class d {

	public static void P(String message) {
		Log.d("galribex", message);
	}
}
