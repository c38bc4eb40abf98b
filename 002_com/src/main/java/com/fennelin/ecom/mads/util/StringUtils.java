package com.fennelin.ecom.mads.util;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return null == str || str.length() == 0;
	}
}
