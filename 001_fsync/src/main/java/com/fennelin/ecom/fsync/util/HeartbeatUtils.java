/*
 * Writes liveness lines to the "living" logger: sendHeartbeat logs the fixed Constants.LIVING_MSG,
 * and receiveHeartbeat logs whatever text it is given.
 */
package com.fennelin.ecom.fsync.util;

import com.fennelin.ecom.fsync.Constants;

import org.apache.log4j.Logger;

/**
 * 进程心跳工具类
 * 
 */
public class HeartbeatUtils {
	private static final Logger log = LogUtils.getLoggerForLiving();
	
	public static void sendHeartbeat(){
		log.info(Constants.LIVING_MSG);
	}
	
	public static void receiveHeartbeat(String msg){
		log.info(msg);
	}
}
