/*
 * Shared constants for message header keys and their values, exchange and queue names, output
 * directory names, configuration markers and the shutdown command. MessageReceiver declares each
 * flag's exchange with the fanout type and binds its queue with the empty routing key, which a
 * fanout exchange ignores.
 */
package com.fennelin.ecom.fsync;

/**
 * The constants
 */
public class Constants {

	/**
	 * The string empty
	 */
	public static final String STRING_EMPTY = "";

	/**
	 * The exchange type
	 */
	public static final String EXCHANGE_TYPE = "fanout";

	/**
	 * The internal exchange
	 */
	public static final String EXCHANGE_INNER = "inner";

	/**
	 * The internal queue
	 */
	public static final String QUEUE_INNER = "queue.inner";

	/**
	 * Header key whose value MessageReceiver reads to choose an inbound handler; the MSG_TYPE_
	 * constants below are values it can hold.
	 */
	public static final String MSG_TYPE = "msgtype";

	public static final String MSG_TYPE_GENERAL = "general";

	public static final String MSG_TYPE_FILE = "file";

	public static final String MSG_TYPE_DIR = "dir";

	public static final String MSG_TYPE_START = "start";

	public static final String MSG_TYPE_END = "end";

	public static final String MSG_ID = "id";

	public static final String MSG_MD5 = "md5";

	public static final String FILE_NAME = "filename";

	public static final String PATH_SEGMENT = "pathSegment";

	public static final String BYTE_COUNT = "count";

	public static final String SOURCE_FLAG = "srcFlag";

	public static final String ACTION = "action";

	public static final String ACTION_ADD = "add";

	public static final String ACTION_DELETE = "delete";

	public static final String ACTION_UPDATE = "update";

	/**
	 * Integer codes telling a file from a directory, kept apart from the string message types
	 * above.
	 */
	public final static int TYPE_FILE = 0;
	public final static int TYPE_DIR = 1;

	public final static String FILE_INFO_DELIMITER = ";";

	public final static String FILE_START_POS = "startpos";
	public final static String FILE_END_POS = "endpos";

	public final static String OUT_RECEIVE_DIR = "receive";

	public final static String OUT_SYNC_DIR = "sync";

	public final static String OUT_FILE_SUFFIX = "txt";

	public final static String CFG_FILE_TRANSFER_START = "transferStart";

	public final static String CFG_FILE_TRANSFER_END = "transferEnd";

	public final static String CFG_FILE_EMPTY = "empty";

	/**
	 * Fsync.stop writes this text to the shutdown port, and Fsync.await compares what it reads to
	 * it exactly and with case, so "Shutdown" does not match.
	 */
	public final static String COMMAND_SHUTDOWN = "shutdown";

	public final static String LIVING_MSG = "living";

	public final static String CFG_ID = "cfg";

	public final static String CREATE_TIME = "createtime";

	public final static String CFG_LINE_SEPARATOR = "&";
	
	public final static String IS_GZIP = "isgzip";
	
	public final static String GZIP_YES = "gzip_true";
	
	public final static String GZIP_NO = "gzip_false";

}
