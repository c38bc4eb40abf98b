/*
 * Turns the file-system events reported by a commons-io FileAlterationObserver into sync messages
 * and queues them in the shared MessageManager under one source flag. Each scan begins with
 * onStart, which always queues a start message and clears the change marker. Each create, change
 * or delete callback sets the marker and queues a message wrapping a MonitoredFile with the
 * matching action. onStop queues an end message only when at least one event arrived in that scan,
 * so a quiet scan leaves a start message with no end.
 */
package com.fennelin.ecom.fsync.monitor;

import com.fennelin.ecom.fsync.Constants;
import com.fennelin.ecom.fsync.message.Message;
import com.fennelin.ecom.fsync.message.MessageBuilder;
import com.fennelin.ecom.fsync.message.MessageManager;
import com.fennelin.ecom.fsync.util.LogUtils;

import java.io.File;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.log4j.Logger;

/**
 * Implementation of file system listener.
 */
public class DirOrFileListener extends FileAlterationListenerAdaptor {
    private static final Logger log = LogUtils.getLoggerForNormal();
    private String sourceFlag;
    private boolean hasChange = false;

    public DirOrFileListener(String sourceFlag) {
        this.sourceFlag = sourceFlag;
    }

    /**
     * Leaves sourceFlag null, so every message from such a listener is queued under a null flag.
     */
    public DirOrFileListener() {
    }

    @Override
    public void onStart(FileAlterationObserver observer) {
        setUnchange();
        put(sourceFlag, MessageBuilder.builderStartMessage(sourceFlag));
    }

    @Override
    public void onDirectoryCreate(File directory) {
        setChange();
        Message message = MessageBuilder.builderMessage(new MonitoredFile(directory, sourceFlag, Constants.ACTION_ADD));
        put(sourceFlag, message);
        log.info("Dir created event: " + directory.getPath());
    }

    @Override
    public void onDirectoryChange(File directory) {
        setChange();
        Message message = MessageBuilder.builderMessage(new MonitoredFile(directory, sourceFlag, Constants.ACTION_UPDATE));
        put(sourceFlag, message);
        log.info("Dir changed event: " + directory.getPath());
    }

    @Override
    public void onDirectoryDelete(File directory) {
        setChange();
        // The directory is already gone, so File.isDirectory() would report false; the extra true
        // argument marks the entry as a directory anyway.
        Message message = MessageBuilder.builderMessage(new MonitoredFile(directory, sourceFlag,
                Constants.ACTION_DELETE, true));
        put(sourceFlag, message);
        log.info("Dir deleted event: " + directory.getPath());
    }

    @Override
    public void onFileCreate(File file) {
        setChange();
        Message message = MessageBuilder.builderMessage(new MonitoredFile(file, sourceFlag, Constants.ACTION_ADD));
        put(sourceFlag, message);
        log.info("File created event: " + file.getPath());
    }

    @Override
    public void onFileChange(File file) {
        setChange();
        Message message = MessageBuilder.builderMessage(new MonitoredFile(file, sourceFlag, Constants.ACTION_UPDATE));
        put(sourceFlag, message);
        log.info("File changed event: " + file.getPath());
    }

    @Override
    public void onFileDelete(File file) {
        setChange();
        // No directory flag is passed, so the entry is read as not a directory because its file no
        // longer exists.
        Message message = MessageBuilder.builderMessage(new MonitoredFile(file, sourceFlag, Constants.ACTION_DELETE));
        put(sourceFlag, message);
        log.info("File deleted event: " + file.getPath());
    }

    @Override
    public void onStop(FileAlterationObserver observer) {
        if (hasChange) {
            put(sourceFlag, MessageBuilder.builderEndMessage(sourceFlag));
        }
    }

    /**
     * All queuing goes through the MessageManager singleton, keyed by this listener's source flag.
     */
    private void put(String flag, Message message) {
        MessageManager.getInstance().put(flag, message);
    }

    private void setChange() {
        hasChange = true;
    }

    private void setUnchange() {
        hasChange = false;
    }
}
