/*
 * Keeps one DirectoryMonitor per configured sync directory behind an eagerly created singleton and
 * applies start, stop and destroy to all of them. initialize asks CfgHelper for the directories
 * and builds each monitor, which is already polling once built. Lookups match a monitor by its
 * exact directory string.
 */
package com.fennelin.ecom.fsync.monitor;

import com.fennelin.ecom.fsync.cfg.CfgHelper;
import com.fennelin.ecom.fsync.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DirectoryMonitorManager {

    private static final Logger LOG = LogUtils.getLoggerForNormal();

    private static final DirectoryMonitorManager instance = new DirectoryMonitorManager();

    /**
     * 各目录的监控器
     */
    private List<DirectoryMonitor> dirMonitors = new ArrayList<DirectoryMonitor>();

    private DirectoryMonitorManager() {
    }

    public static DirectoryMonitorManager getInstance() {
        return instance;
    }

    public void initialize() {
        List<String> syncDirs = CfgHelper.getSyncDirs();
        for (String sourceDir : syncDirs) {
            buildDirMonitor(sourceDir);
        }
    }

    public void buildDirMonitor(String dir) {
        // Null or empty entries are logged and skipped instead of stopping the rest of initialize.
        if (null == dir || "".equals(dir)) {
            LOG.error("invalid directory: " + dir);
        } else {
            DirectoryMonitor dirMonitor = new DirectoryMonitor(dir);
            dirMonitor.initialize(); // 初始化监听器
            addDirMonitor(dirMonitor);
            LOG.info("Build directory monitor for " + dir);
        }
    }

    public void addDirMonitor(DirectoryMonitor monitor) {
        dirMonitors.add(monitor);
    }

    /**
     * Linear search by exact string equality; returns the first match or null, so the same path
     * spelled differently is not found.
     */
    public DirectoryMonitor getDirMonitor(String dir) {
        for (DirectoryMonitor directoryMonitor : getDirMonitors()) {
            if (directoryMonitor.getMonitorDir().equals(dir)) {
                return directoryMonitor;
            }
        }
        return null;
    }

    public List<DirectoryMonitor> getDirMonitors() {
        return dirMonitors;
    }

    public void startAllDirMonitors() {
        for (DirectoryMonitor monitor : getDirMonitors())
            monitor.startMonitor();
    }

    public void stopAllDirMonitors() {
        for (DirectoryMonitor monitor : getDirMonitors())
            monitor.stopMonitor();
    }

    public void destroy() {
        LOG.info("Stop all directory monitor.");
        // Monitors are destroyed but stay in the list, so later calls through this manager reach
        // monitors whose inner monitor is null.
        for (DirectoryMonitor monitor : dirMonitors) {
            monitor.destroy();
        }
    }
}
