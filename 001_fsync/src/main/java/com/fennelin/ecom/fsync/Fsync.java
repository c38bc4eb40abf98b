/*
 * Command-line entry point that either runs the sync process or tells a running one to stop. On
 * start it loads configuration, starts file-info persistence, starts the configured run model, and
 * then blocks in await on a loopback shutdown port. When the shutdown text arrives, destroy
 * releases sender and receiver workers according to the run model recorded in FsyncContext and
 * exits with status 0. On stop it loads the same configuration and writes that text to the port.
 */
package com.fennelin.ecom.fsync;

import com.fennelin.ecom.fsync.cfg.CfgHelper;
import com.fennelin.ecom.fsync.cfg.Configuration;
import com.fennelin.ecom.fsync.cfg.FileInfoPersistence;
import com.fennelin.ecom.fsync.message.FileMessage;
import com.fennelin.ecom.fsync.message.Message;
import com.fennelin.ecom.fsync.message.MessageManager;
import com.fennelin.ecom.fsync.monitor.DirectoryMonitorManager;
import com.fennelin.ecom.fsync.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessControlException;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * The start and stop for Fsync application<br/>
 */
public class Fsync {

	private static final Logger LOG = LogUtils.getLoggerForNormal();

	/**
	 * Whether if starting fsync need be started
	 */
	protected boolean starting = false;

	/**
	 * Whether if starting fsync need be stopped
	 */
	protected boolean stopping = false;

	private Random random = null;

	/**
	 * @param args
	 *            start | stop
	 */
	public static void main(String[] args) {
		Fsync fsync = new Fsync();
		// A false result means usage was logged and nothing runs.
		if (fsync.arguments(args)) {
			fsync.execute();
		}
	}

	/**
	 * To arguments for application<br/>
	 * @param args
	 * @return
	 */
	protected boolean arguments(String args[]) {

		// Each argument must be start or stop; no argument, or any other word, logs usage and
		// returns false. With "start stop" both flags are set, and execute runs only start.
		if (args.length < 1) {
			usage();
			return (false);
		}

		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("start")) {
				starting = true;
			} else if (args[i].equals("stop")) {
				stopping = true;
			} else {
				usage();
				return (false);
			}
		}

		return (true);

	}

	/**
	 * Run application
	 */
	protected void execute() {
		if (starting) {
			start();
		} else if (stopping) {
			stop();
		}
	}

	/**
	 * Start this compent.
	 */
	protected void start() {

		try {

			Configuration.getInstance().configure();

			FileInfoPersistence fileInfoPersistence = new FileInfoPersistence();
            fileInfoPersistence.start();
            // Stored in the context so that destroy can close it after the workers are released.
            FsyncContext.getInstance().setFileInfoPersistence(fileInfoPersistence);
			
			// builder also records the model in FsyncContext; destroy switches on that stored
			// value.
			RunModel.builder(CfgHelper.getRunModel()).run();
			
			// await blocks this thread until a valid shutdown command arrives; only then does
			// destroy run.
			await();
			destroy();
			
		} catch (Exception e) {
			// Any startup failure ends the process with status 1.
			LOG.info("start method", e);
			System.exit(1);
		}

	}

	/**
	 * Stop this component and any internal subordinate components.
	 */
	protected void stop() {
		
		// Configure our shutdown socket
		Configuration.getInstance().configure();
		
		try {
			// Connects to the loopback port that a running await listens on; if nothing listens,
			// the connect throws and stop exits with status 1.
			Socket socket = new Socket("127.0.0.1", CfgHelper.getShutdownPort());
			OutputStream stream = socket.getOutputStream();
			String shutdownCommand = Constants.COMMAND_SHUTDOWN;
			// Sends each char as one byte, since write(int) keeps only the low 8 bits; closing the
			// socket gives await its end of stream.
			for (int i = 0; i < shutdownCommand.length(); i++) {
				stream.write(shutdownCommand.charAt(i));
			}
			stream.flush();
			stream.close();
			socket.close();
		} catch (IOException e) {
			System.out.println("Fsync.stop: " + e);
			e.printStackTrace(System.out);
			System.exit(1);
		}
		
	}
	
	protected void destroy() {
	    RunModel model = FsyncContext.getInstance().getRunModel();
	    // SERVER releases the senders, CLIENT the receivers, and BOTH releases the sender side
	    // first and then the receivers.
	    switch (model) {
        case SERVER:
            releaseResourcesForSender();
            break;
        case CLIENT:
            releaseResourcesForReceiver();
            break;
        case BOTH:
            releaseResourcesForSender();
            releaseResourcesForReceiver();
            break;
        default:
            LOG.info("Don't recognise the run model: " + FsyncContext.getInstance().getRunModel().toString());
            break;
        }
	    
	    // Closed after the workers are released; System.exit then ends the process, along with any
	    // threads still running.
	    FsyncContext.getInstance().getFileInfoPersistence().close();
	    System.exit(0);
	}
	
	private void releaseResourcesForSender() {
	    
	    // Steps run in order: stop the config receiver, destroy the directory monitors, stop
	    // looping file messages, wait for the queue, then close the senders.
	    FsyncContext.getInstance().getConfigReceiver().close();
        
        DirectoryMonitorManager.getInstance().destroy();
        List<Message> messageList = FsyncContext.getInstance().getCurrentHandleMessages();
	    // Works on a copy of the current messages; only FileMessage entries are told to stop their
	    // loop.
	    for (Message msg : messageList) {
            if (null != msg && msg instanceof FileMessage) {
                LOG.info("Stop handling file: " + msg.getFile().getPath());
                ((FileMessage)msg).stopLoop();
            }
        }
	    
        // Spins until MessageManager reports no messages left, so the senders are closed only
        // afterwards.
        while (true) {
            if (MessageManager.getInstance().isEmpty()) {
                LOG.info("[Release Resource] Waiting for Message List is empty.");
                break;
            }
        }
        
        for (MessageSender messageSender : FsyncContext.getInstance().getMessageSenders()) {
            messageSender.close();
        }
        
	}
	
	private void releaseResourcesForReceiver() {
	    for (MessageReceiver messageReceiver : FsyncContext.getInstance().getMessageReceivers()) {
	        messageReceiver.close();
	    }
	}

	/**
	 * Await a shutdown message arriving on the server socket
	 */
	protected void await() {

		// Set up a server socket to wait
		ServerSocket serverSocket = null;
		try {
			serverSocket = new ServerSocket(CfgHelper.getShutdownPort(), 1,
					InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			LOG.error("Fsync.await: create[" + CfgHelper.getShutdownPort() + "]: " + e);
			e.printStackTrace();
			System.exit(1);
		}

		while (true) {

			// Wait for the next connection
			Socket socket = null;
			InputStream stream = null;
			try {
				LOG.info("Waiting for the shut down request.");
				socket = serverSocket.accept();
				// A client that connects but sends nothing releases the loop after 10 seconds: the
				// read then throws, and the exception is treated as end of input.
				socket.setSoTimeout(10 * 1000);
				stream = socket.getInputStream();
			} catch (AccessControlException ace) {
				LOG.error("Fsync.accept security exception: "
						+ ace.getMessage());
				continue;
			} catch (IOException e) {
				LOG.error("Fsync.await: accept: " + e);
				e.printStackTrace();
				System.exit(1);
			}

			// Read a set of characters from the socket
			StringBuffer command = new StringBuffer();
			int expected = 1024; // Cut off the length of the command
			while (expected < Constants.COMMAND_SHUTDOWN.length()) {
				if (random == null) {
					random = new Random(System.currentTimeMillis());
				}
				expected += (random.nextInt() % 1024);
			}
			// Reads at most 1024 characters; any value below 32 ends the command, including -1 at
			// end of stream and a newline. For example "shutdown\n" yields "shutdown".
			while (expected > 0) {
				int ch = -1;
				try {
					ch = stream.read();
				} catch (IOException e) {
					LOG.error("Fsync.await: read: " + e);
					e.printStackTrace();
					ch = -1;
				}
				if (ch < 32) // Control character or EOF terminates loop
					break;
				command.append((char) ch);
				expected--;
			}

			// Close the socket now that we are done with it
			try {
				socket.close();
			} catch (IOException e) {
				// Ignore
			}

			// Match against our command string
			boolean match = command.toString().equals(
					Constants.COMMAND_SHUTDOWN);

			// Shut down the server socket and exit this program
			if (match) {
				LOG.info("Fsync exit!");
				try {
					serverSocket.close();
				} catch (IOException e) {
					// Ignore
				}
				break;
			} else {
				// Anything else is logged, and the loop goes back to accept the next connection.
				LOG.info("Fsync.await: Invalid command '"
						+ command.toString() + "' received");
			}

		}

	}

	/**
	 * Print usage information for this application
	 */
	protected void usage() {
		LOG.info("usage: com.fennelin.ecom.fsync.Fsync { start | stop }");
	}

}
