package com.fennelin.ecom.mads.util;

import android.os.Environment;

import java.io.File;

public class ExternalDirUtil {

	/**
	 * The app's folder for downloaded packages on external storage, made when missing.
	 */
	public static File getDownloadDir(String packageName) {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/download");
		if (!dir.exists()) {
			// Returns the same path whether or not the directory could be created.
			dir.mkdirs();
		}
		return dir;
	}
}
