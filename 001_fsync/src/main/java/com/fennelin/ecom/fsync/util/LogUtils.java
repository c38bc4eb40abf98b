/*
 * Creates five log4j loggers once at class load and hands them out through static getters, so
 * sender, receiver, normal, heartbeat and detail output each go to their own logger.
 */
package com.fennelin.ecom.fsync.util;

import org.apache.log4j.Logger;

/**
 * Log工具类，存放系统中所有的log对象，方便统一管理
 * 
 */
public class LogUtils {
	/**
	 * log4j configuration routes output by these name strings, so changing one here moves where
	 * that logger's messages end up.
	 */
	private static final Logger SEND_LOG = Logger.getLogger("sed");
	private static final Logger RECEIVE_LOG = Logger.getLogger("rec");
	private static final Logger NORMAL_LOG = Logger.getLogger("nor");
	private static final Logger LIVING_LOG = Logger.getLogger("living");
	private static final Logger DETAIL_LOG = Logger.getLogger("detail");
	
	public static Logger getLoggerForSender(){
		return SEND_LOG;
	}
	
	public static Logger getLoggerForReceiver(){
		return RECEIVE_LOG;
	}
	
	public static Logger getLoggerForNormal(){
		return NORMAL_LOG;
	}
	
	public static Logger getLoggerForLiving(){
		return LIVING_LOG;
	}
	
	public static Logger getLoggerForDetail(){
		return DETAIL_LOG;
	}
}
