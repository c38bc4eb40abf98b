/*
 * Turns the configured run-model string into SERVER, CLIENT or BOTH, and starts the matching
 * workers. SERVER loads server file info, initializes MessageManager, starts the config receiver
 * and then one MessageSender per sync flag. CLIENT loads client file info and starts one
 * MessageReceiver per receive flag. Each worker is registered in FsyncContext before it starts, so
 * Fsync.destroy can close it.
 */
package com.fennelin.ecom.fsync;

import com.fennelin.ecom.fsync.cfg.CfgHelper;
import com.fennelin.ecom.fsync.cfg.ClientFileInfoManager;
import com.fennelin.ecom.fsync.cfg.ConfigReceiver;
import com.fennelin.ecom.fsync.cfg.ServerFileInfoManager;
import com.fennelin.ecom.fsync.message.MessageManager;

import org.apache.log4j.Logger;

/**
 * the run model<br/>
 */
public enum RunModel {
	
	SERVER{
		@Override
		boolean match(String runModel){
			// Exact, case-sensitive comparison; a null argument returns false.
			if (SERVER_STRING.equals(runModel)){
				return true;
			}
			return false;
		}

		@Override
		void run() {
			RunModel.startupServer();
		}
		
		@Override
		public String toString() {
			return SERVER_STRING;
		}
	},
	CLIENT{
		@Override
		boolean match(String runModel) {
			if (CLIENT_STRING.equals(runModel)){
				return true;
			}
			return false;
		}

		@Override
		void run() {
			RunModel.startupClient();
		}
		
		@Override
		public String toString() {
			return CLIENT_STRING;
		}
	},
	BOTH{
		@Override
		boolean match(String runModel) {
			if (BOTH_STRING.equals(runModel)){
				return true;
			}
			return false;
		}
		
		@Override
		void run() {
			// Starts the server side first and then the client side, both on the calling thread.
			RunModel.startupServer();
			RunModel.startupClient();
		}
		
		@Override
		public String toString() {
			return BOTH_STRING;
		}
	}
	;
	
	private static final Logger LOG = Logger.getLogger(RunModel.class);
	
	private static final String SERVER_STRING = "server";
	private static final String CLIENT_STRING = "client";
	private static final String BOTH_STRING = "both";
	
	abstract boolean match(String runModel);
	
	abstract void run();
	
	/**
	 * Records the matched model in FsyncContext as well, which destroy() reads later; an unknown
	 * string throws FSYNCException.
	 */
	public static RunModel builder(String runModel){
		// Checks the constants in declaration order and returns the first match; for example
		// "both" gives BOTH, while "Both" matches none and ends in the exception.
		for (RunModel model : RunModel.values()) {
			if (model.match(runModel)){
				FsyncContext.getInstance().setRunModel(model);
				return model;
			}
		}
		LOG.error("Don't build the run model by " + runModel);
		throw new FSYNCException("Don't build the run model by " + runModel);
	}
	
	/**
	 * Startup the server
	 */
	private static void startupServer(){
		try {
		    // File info is loaded before any sender starts.
		    ServerFileInfoManager.getInstance().loadFileInfos();
			MessageManager.getInstance().initialize();
			ConfigReceiver configReceiver = new ConfigReceiver();
			FsyncContext.getInstance().setConfigReceiver(configReceiver);
			configReceiver.start();	// listen the message from the client
			for (String flag : CfgHelper.getSyncFlags()) {
				MessageSender messageSender = new MessageSender(flag);
				FsyncContext.getInstance().addMessageSender(messageSender);
				messageSender.start();
			}
		} catch (Exception e) {
			// Any failure here ends the process with status -1.
			LOG.error("Server start up failure!", e);
			System.exit(-1);
		}
	}
	
	/**
	 * Startup the client
	 */
	private static void startupClient(){
	    try {
	        ClientFileInfoManager.getInstance().loadFileInfos();
            for (String flag : CfgHelper.getReceiveFlags()) {
                MessageReceiver messageReceiver = new MessageReceiver(flag);
                FsyncContext.getInstance().addMessageReceiver(messageReceiver);
                messageReceiver.start();
            }
        } catch (Exception e) {
            LOG.error("Client start up failure!", e);
            System.exit(-1);
        }
	}
	
}
