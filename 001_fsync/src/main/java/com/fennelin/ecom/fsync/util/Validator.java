/*
 * Throws UnsupportedOperationException naming the property and its owner when a required value is
 * null; non-null values pass silently.
 */
package com.fennelin.ecom.fsync.util;

/**
 * 属性校验工具类
 * 
 */
public class Validator {
	/**
	 * 检测thing所属类c的prop属性是否为空，
	 * 若为空，则抛出一个异常；否则，跳过。
	 */
	public static void checkNotNull(Object thing, Object c, String prop) {
		if (null == thing) {
			String msg = String.format("'%s' property in %s must not be null", prop, c);
			throw new UnsupportedOperationException(msg);
		}
	}
}
