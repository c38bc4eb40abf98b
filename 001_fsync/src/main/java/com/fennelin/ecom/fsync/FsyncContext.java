/*
 * Process-wide singleton holding the state that startup fills and shutdown reads: the message
 * receivers and senders, the config receiver, the run model, file-info persistence, and the
 * message being handled for each source flag. RunModel registers workers here as it starts them.
 * Fsync.destroy later reads the run model and these lists to decide what to close.
 */
package com.fennelin.ecom.fsync;

import com.fennelin.ecom.fsync.cfg.ConfigReceiver;
import com.fennelin.ecom.fsync.cfg.FileInfoPersistence;
import com.fennelin.ecom.fsync.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The Fsync context
 */
public class FsyncContext {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static final FsyncContext instance = new FsyncContext();

	private List<MessageReceiver> messageReceivers = new ArrayList<MessageReceiver>();
	private List<MessageSender> messageSenders = new ArrayList<MessageSender>();
	/**
	 * Keyed by source flag, so it holds at most one current message per flag.
	 */
	private ConcurrentMap<String, Message> currentHandleMessageMap = new ConcurrentHashMap<String, Message>();
	private ConfigReceiver configReceiver;
	private RunModel runModel;
	public Object value = new Object();
	private FileInfoPersistence fileInfoPersistence;
	/**
	 * Only runModel is read and written under this lock.
	 */
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private final Lock r = rwl.readLock();
	private final Lock w = rwl.writeLock();

	public static FsyncContext getInstance() {
		return instance;
	}

	private FsyncContext() {
	}

	public void addMessageReceiver(MessageReceiver messageReceiver) {
		messageReceivers.add(messageReceiver);
	}

	public void addMessageSender(MessageSender messageSender) {
		messageSenders.add(messageSender);
	}

	public List<MessageReceiver> getMessageReceivers() {
		// Returns the live list, not a copy.
		return messageReceivers;
	}

	public List<MessageSender> getMessageSenders() {
		return messageSenders;
	}

	public RunModel getRunModel() {
		r.lock();
		try {
			return this.runModel;
		} finally {
			r.unlock();
		}
	}

	public void setRunModel(RunModel runModel) {
		w.lock();
		try {
			this.runModel = runModel;
		} finally {
			w.unlock();
		}
	}

	public ConfigReceiver getConfigReceiver() {
		return configReceiver;
	}

	public void setConfigReceiver(ConfigReceiver configReceiver) {
		this.configReceiver = configReceiver;
	}

	public Message getCurrentHandleMessage(String flag) {
		return currentHandleMessageMap.get(flag);
	}

	public void setCurrentHandleMessage(Message message) {
		// Replaces any earlier message for the same source flag; a null source flag makes
		// ConcurrentHashMap.put throw.
		currentHandleMessageMap.put(message.getSourceFlag(), message);
	}

	public List<Message> getCurrentHandleMessages() {
		// Returns a new list, so callers can iterate it while the map changes, and editing it
		// leaves the map untouched.
		return new ArrayList<Message>(currentHandleMessageMap.values());
	}

	public FileInfoPersistence getFileInfoPersistence() {
		return fileInfoPersistence;
	}

	public void setFileInfoPersistence(FileInfoPersistence fileInfoPersistence) {
		this.fileInfoPersistence = fileInfoPersistence;
	}
}
