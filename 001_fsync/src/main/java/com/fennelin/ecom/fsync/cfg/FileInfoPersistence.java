/*
 * Writes the breakpoint records to storage on a timer, choosing the server-side manager, the
 * client-side manager or both from the current run mode. A single background thread makes the
 * first run one minute after start and then one every minute. close does a last run on the calling
 * thread before stopping the scheduler.
 */
package com.fennelin.ecom.fsync.cfg;

import com.fennelin.ecom.fsync.FsyncContext;
import com.fennelin.ecom.fsync.RunModel;
import com.fennelin.ecom.fsync.util.LogUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class FileInfoPersistence {
    private static final Logger LOG = LogUtils.getLoggerForNormal();

    /**
     * Used as both the initial delay and the period, in minutes.
     */
    public static final int LOOP_INTERVAL = 1;

    ScheduledExecutorService scheduleService = Executors.newSingleThreadScheduledExecutor();

    public void start() {
        LOG.info("Start up FileInfo Persistence scheduler......");
        scheduleService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                persist();
            }
        }, LOOP_INTERVAL, LOOP_INTERVAL, TimeUnit.MINUTES);
    }

    /**
     * Does nothing while the run mode is null; BOTH syncs the server records before the client
     * records.
     */
    private void persist() {
        RunModel runModel = FsyncContext.getInstance().getRunModel();
        if (null != runModel) {
            switch (runModel) {
                case SERVER: {
                    ServerFileInfoManager.getInstance().syncFileInfos();
                }
                break;
                case CLIENT: {
                    ClientFileInfoManager.getInstance().syncFileInfos();
                }
                break;
                case BOTH: {
                    ServerFileInfoManager.getInstance().syncFileInfos();
                    ClientFileInfoManager.getInstance().syncFileInfos();
                }
                break;
                default:
                    LOG.info("Don't recognise the run model: " + FsyncContext.getInstance().getRunModel().toString());
            }
        }
    }

    /**
     * Syncs once more on the calling thread so changes since the last tick are saved; shutdown
     * then stops further periodic runs.
     */
    public void close() {
        LOG.info("Stop FileInfo Persistence scheduler and release resource..");
        persist();
        scheduleService.shutdown();
    }
}
