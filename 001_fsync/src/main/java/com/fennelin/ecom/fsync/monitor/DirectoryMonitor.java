/*
 * Watches one configured directory tree by polling it every three seconds with a commons-io
 * FileAlterationMonitor. initialize starts the polling thread and then registers an observer for
 * the directory. That observer is filtered by the configured include or exclude name patterns, and
 * its DirOrFileListener queues messages under the directory's sync flag. The same call builds a
 * MonitoredFile snapshot of the tree, exposed through getMonitoredFile. reinitialize stops polling
 * and drops every observer before running initialize again.
 */
package com.fennelin.ecom.fsync.monitor;

import com.fennelin.ecom.fsync.FSYNCException;
import com.fennelin.ecom.fsync.cfg.CfgHelper;
import com.fennelin.ecom.fsync.util.LogUtils;

import java.util.List;

import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.log4j.Logger;

/**
 * 目录监控器<br/>
 * 对目录和文件进行监控，并针对文件变化提供操作接口。
 *
 */
public class DirectoryMonitor {

    private static final Logger LOG = LogUtils.getLoggerForNormal();

    /**
     * 监控的目录
     */
    private String monitorDir;

    /**
     * 用于监控目录下的文件变化
     */
    private FileAlterationMonitor monitor;

    private MonitoredFile monitoredFile;

    public DirectoryMonitor(String dir) {
        this.monitorDir = dir;
        // Poll interval in milliseconds; getInterval reports this value.
        monitor = new FileAlterationMonitor(3000L);
    }

    /**
     * 初始化操作
     */
    public void initialize() {
        startMonitor();
        addMonitorDir(monitorDir);
    }

    /**
     * 重新初始化
     */
    public void reinitialize() {
        stopMonitor();
        removeAllObservers();
        initialize();
    }

    /**
     * 根据目录添加观察者
     */
    public void addMonitorDir(String dir) {
        if (null == dir || "".equals(dir))
            throw new FSYNCException("parameter is invalid, and value is " + dir + ".");

        FileAlterationObserver observer = null;
        List<String> includeFilenames = CfgHelper.getIncludeFilenamePatterns();
        // Include patterns take priority: when any are configured, only names matched by at least
        // one regex are watched, and the exclude list is never read.
        if (null != includeFilenames && !includeFilenames.isEmpty()) {
            // 适用于文件名过滤器 - 接受来自任一文件名过滤器接受的所有文件
            OrFileFilter orFileFilter = new OrFileFilter();
            // 正则 - 基于文件名和正则表达式应用的过滤器。

            for (String filename : includeFilenames) {
                orFileFilter.addFileFilter(new RegexFileFilter(filename));
            }
            observer = new FileAlterationObserver(dir, orFileFilter);

        } else {
            // With no include patterns, names matched by any exclude regex are dropped through the
            // negated OR filter; with neither list set, every entry is watched.
            List<String> excludeFilenames = CfgHelper.getExcludeFilenamePatterns();
            if (null != excludeFilenames && !excludeFilenames.isEmpty()) {
                OrFileFilter orFileFilter = new OrFileFilter();
                for (String filename : excludeFilenames) {
                    // 匹配 - 基于文件名和正则表达式应用的过滤器。
                    orFileFilter.addFileFilter(new RegexFileFilter(filename));
                }
                // 非 - 对另一个过滤器的结果取反。
                observer = new FileAlterationObserver(dir, new NotFileFilter(orFileFilter));
            } else {
                observer = new FileAlterationObserver(dir);
            }
        }
        if (null == observer) {
            throw new FSYNCException("Add monitor dir fail, FileAlterationObserver is null!");
        }
        // 添加监听器
        observer.addListener(new DirOrFileListener(CfgHelper.getSyncFlag(dir)));
        monitor.addObserver(observer);
        // The snapshot comes from a MonitoredFile with no file filter, so it lists every entry
        // under the directory regardless of the patterns above; each call replaces the previous
        // snapshot.
        monitoredFile = new MonitoredFile(dir, CfgHelper.getSyncFlag(dir), null);
        monitoredFile.initialize();

    }

    public String getMonitorDir() {
        return monitorDir;
    }

    public MonitoredFile getMonitoredFile() {
        return monitoredFile;
    }

    public void startMonitor() {
        try {
            // Start failures are logged rather than thrown, so the caller carries on without
            // polling.
            monitor.start();
        } catch (Exception ex) {
            LOG.error("Not start the directory monitor", ex);
        }
    }

    public void stopMonitor() {
        LOG.info("Stop the directory Monitor[" + monitorDir + "]");
        try {
            // FileAlterationMonitor throws IllegalStateException when it is not running; that case
            // is ignored, so stopping an already stopped monitor only writes the info line.
            monitor.stop();
        } catch (IllegalStateException ise) {
            /** ignore */
        } catch (Exception ex) {
            LOG.error("Not stop the directory monitor", ex);
        }
    }

    /**
     * Gets the interval between successive scans.
     *
     * @return The interval between scans, in milliseconds
     */
    public long getInterval() {
        return monitor.getInterval();
    }

    public void removeAllObservers() {
        // Each observer is destroyed and then detached; a failure on one is logged and the loop
        // moves on to the rest.
        for (FileAlterationObserver fileObserver : monitor.getObservers()) {
            try {
                fileObserver.destroy();// 销毁
                monitor.removeObserver(fileObserver);
            } catch (Exception e) {
                LOG.error(e);
            }
        }
    }

    /**
     * After this the monitor field is null, so calling any other method except destroy again
     * throws NullPointerException.
     */
    public void destroy() {
        if (null != monitor) {
            removeAllObservers();
            stopMonitor();
        }
        monitor = null;
    }
}
