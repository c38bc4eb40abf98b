/*
 * Extends commons-io FileEntry with the path, source flag and sync action that DirOrFileListener
 * puts into messages. It can also build a full snapshot of a directory tree. initialize refreshes
 * the root from disk and then recursively creates a child entry for every listed file, so the tree
 * mirrors the directory at that moment.
 */
package com.fennelin.ecom.fsync.monitor;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.monitor.FileEntry;

public class MonitoredFile extends FileEntry {
    /**
     * Shared empty array for entries with no children, so no new zero-length array is made per
     * leaf.
     */
    static final MonitoredFile[] EMPTY_ENTRIES = new MonitoredFile[0];

    /**
     * Only the five-argument constructor sets it; through every other constructor it is null and
     * listFiles returns all entries.
     */
    private final FileFilter fileFilter;

    private String path;

    private String sourceFlag;

    private String action;

    public MonitoredFile(String file, String sourceFlag, String action) {
        this(new File(file), sourceFlag, action);
    }

    public MonitoredFile(File file, String sourceFlag, String action) {
        this(null, file, sourceFlag, action);
    }

    /**
     * Used for deleted directories, whose File no longer reports being a directory; the flag set
     * here overrides the one the delegate constructor read from disk.
     */
    public MonitoredFile(File file, String sourceFlag, String action, boolean directory) {
        this(null, file, sourceFlag, action);
        this.setDirectory(directory);
    }

    public MonitoredFile(MonitoredFile parent, File file,
                         String sourceFlag, String action) {
        this(parent, file, null, sourceFlag, action);
    }

    public MonitoredFile(MonitoredFile parent, File file, FileFilter fileFilter,
                         String sourceFlag, String action) {
        super(parent, file);
        this.fileFilter = fileFilter;
        this.path = file.getPath();
        this.sourceFlag = sourceFlag;
        this.action = action;
        this.setDirectory(file.isDirectory());
    }

    public String getPath() {
        return this.path;
    }

    public void initialize() {
        refresh(getFile());
        File[] files = this.listFiles(getFile());
        MonitoredFile[] children = files.length > 0 ? new MonitoredFile[files.length] : EMPTY_ENTRIES;
        for (int i = 0; i < files.length; i++) {
            children[i] = createMonitoredFile(this, files[i]);
        }
        this.setChildren(children);
    }

    public MonitoredFile newChildInstance(File file, String sourceFlag) {
        return new MonitoredFile(this, file, sourceFlag, null);
    }

    @Override
    public MonitoredFile[] getChildren() {
        // Narrows FileEntry's children to MonitoredFile by casting each one; this holds for trees
        // built by initialize, whose children are all MonitoredFile.
        FileEntry[] fileEntries = super.getChildren();
        MonitoredFile[] monitoredFiles = new MonitoredFile[fileEntries.length];
        for (int i = 0; i < fileEntries.length; i++) {
            monitoredFiles[i] = (MonitoredFile) fileEntries[i];
        }
        return monitoredFiles;
    }

    public String getSourceFlag() {
        return sourceFlag;
    }

    public void setSourceFlag(String sourceFlag) {
        this.sourceFlag = sourceFlag;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    private MonitoredFile createMonitoredFile(MonitoredFile parent, File file) {
        // Recursion always runs on the root, so every descendant takes the root's source flag and
        // filter and has a null action. Recursion depth equals the depth of the directory tree.
        MonitoredFile entry = parent.newChildInstance(file, this.sourceFlag);
        entry.refresh(file);
        File[] files = this.listFiles(file);
        MonitoredFile[] children = files.length > 0 ? new MonitoredFile[files.length] : EMPTY_ENTRIES;

        for (int i = 0; i < files.length; i++) {
            children[i] = createMonitoredFile(entry, files[i]);
        }
        entry.setChildren(children);

        return entry;
    }

    /**
     * 文件监控列表，支持文件过滤
     */
    private File[] listFiles(File file) {
        File[] children = null;
        if (file.isDirectory()) {
            children = this.fileFilter == null ? file.listFiles() : file
                    .listFiles(this.fileFilter);
        }
        // Plain files, and directories that File.listFiles cannot read, yield an empty array
        // instead of null.
        if (children == null) {
            children = FileUtils.EMPTY_FILE_ARRAY;
        }

        return children;
    }

}
