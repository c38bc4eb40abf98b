/*
 * Detects a message buffer made entirely of zero bytes.
 */
package com.fennelin.ecom.fsync.util;

/**
 * 消息工具类
 * 
 */
public class MessageUtils {
	/**
	 * 判断是否为丢失消息字节数组（非空且全部字节为0）
	 */
	public static boolean isLoseMsg(byte[] message){
		// Null and empty arrays return false, so a lost message always has at least one byte.
		if (null == message || message.length <= 0) return false;
		
		for(byte b : message){
			if(b != 0x00)
				return false;
		}
		return true;
	}
}
