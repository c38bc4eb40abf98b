/*
 * Holds the process-wide sync settings read from fsync.properties on the classpath: message-queue
 * URIs, run mode, charset, include and exclude file-name lists, the watched and receiving
 * directories with their flags, the output directory, the shutdown port and the gzip switch.
 * configure must be called once on the shared instance before the getters are used; it loads the
 * file and fills every field in one pass. Directory settings are kept in a list plus two maps, one
 * from directory to flag and one from flag to directory, so callers can look up either way.
 */
package com.fennelin.ecom.fsync.cfg;

import com.fennelin.ecom.fsync.FSYNCException;
import com.fennelin.ecom.fsync.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class Configuration {
    private static final Logger log = LogUtils.getLoggerForNormal();
    /**
     * Created eagerly when the class loads; until configure runs it holds only the field defaults.
     */
    private static final Configuration cfg = new Configuration();

    private static final String CONFIG_FILE = "fsync.properties";

    /**
     * Both separators are given to String.split as regular expressions, but ';' and '@' have no
     * special meaning there, so they split literally.
     */
    private static final String DIR_DELIMITER = ";";
    private static final String FILENAME_PATTERN = ";";
    private static final String FLAG_DELIMITER = "@";

    private static final String MQ_SEND_URL = "mq.send.url";
    private static final String MQ_RECE_URL = "mq.rece.url";
    private static final String RUN_MODEL = "run.model";
    private static final String FILE_INCLUDE = "fsync.file.include";
    private static final String FILE_EXCLUDE = "fsync.file.exclude";
    private static final String SYNC_DIR = "fsync.sync.dir";
    private static final String RECEIVE_DIR = "fsync.receive.dir";
    private static final String OUT_DIR = "fsync.out.dir";
    private static final String CHARSET = "fsync.charset";
    private static final String SHUTDOWN_PORT = "fsync.shutdown.port";
    private static final String GZIP = "fsync.gzip";

    private String mqSenderUri;
    private String mqReceiverUri;
    private String runModel;

    private String charset;
    private List<String> includeFilenamePatternList;
    private List<String> excludeFilenamePatternList;

    private List<String> syncDirs = new ArrayList<String>();
    private List<String> receiveDirs = new ArrayList<String>();
    private String outDir;

    private Map<String, String> syncDirFlagMap = new HashMap<String, String>();
    private Map<String, String> flagSyncDirMap = new HashMap<String, String>();

    private Map<String, String> receiveDirFlagMap = new HashMap<String, String>();
    private Map<String, String> flagReceiveDirMap = new HashMap<String, String>();

    /**
     * Kept when fsync.shutdown.port is empty or is not a valid integer.
     */
    private int shutdownPort = 50756;
    /**
     * Stays true unless the property is exactly "false".
     */
    private boolean gzip = true;

    public static Configuration getInstance() {
        return cfg;
    }

    /**
     * A missing resource or a read error is logged, not rethrown, and leaves the fields at their
     * defaults. FSYNCException (unchecked) raised while reading the values is not caught and
     * reaches the caller.
     */
    public void configure() {
        Properties prop = new Properties();
        InputStream is = null;
        try {
            log.info("Load system configuration file: " + CONFIG_FILE);
            is = Configuration.class.getClassLoader().getResourceAsStream(CONFIG_FILE);
            if (null == is) {
                throw new IOException("Not found on the classpath: " + CONFIG_FILE);
            }
            prop.load(is);
            getAndSetPropValue(prop);
        } catch (IOException ex) {
            log.error("Don't load config file: " + CONFIG_FILE, ex);
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException ex) {
                    log.error("Close io fail!", ex);
                }
            }
        }
    }

    /**
     * 读取文件并将属性值读取设置到属性变量中
     *
     * @param prop 存放属性的容器
     */
    private void getAndSetPropValue(final Properties prop) {
        // Each URI falls back to the literal "localhost" when its key is absent.
        mqSenderUri = prop.getProperty(MQ_SEND_URL, "localhost");
        log.info(MQ_SEND_URL + ": " + mqSenderUri);

        mqReceiverUri = prop.getProperty(MQ_RECE_URL, "localhost");
        log.info(MQ_RECE_URL + ": " + mqReceiverUri);

        try {
            runModel = prop.getProperty(RUN_MODEL, "");
            log.info(RUN_MODEL + ": " + prop.getProperty(RUN_MODEL, ""));
        } catch (FSYNCException e) {
            log.error("", e);
        }

        // When the key is absent, the JVM's file.encoding system property is used instead.
        charset = prop.getProperty(CHARSET, System.getProperty("file.encoding"));
        log.info(CHARSET + ": " + charset);

        // An absent or empty key leaves the list null, so getIncludeFilenamePatterns returns null
        // rather than an empty list; "a.log;b.txt" gives [a.log, b.txt].
        String includeFilename = prop.getProperty(FILE_INCLUDE, "");
        if (!"".equals(includeFilename)) {
            String[] includeFilenameArray = includeFilename.split(FILENAME_PATTERN);
            includeFilenamePatternList = new ArrayList<String>(Arrays.asList(includeFilenameArray));
            log.info(FILE_INCLUDE + ": " + includeFilename);
        }

        String excludeFilename = prop.getProperty(FILE_EXCLUDE, "");
        if (!"".equals(excludeFilename)) {
            String[] excludeFilenameArray = excludeFilename.split(FILENAME_PATTERN);
            excludeFilenamePatternList = new ArrayList<String>(Arrays.asList(excludeFilenameArray));
            log.info(FILE_EXCLUDE + ": " + excludeFilename);
        }

        // Entries have the form dir@flag, separated by ';'. For example "/data/a@A;/data/b@B"
        // gives syncDirs [/data/a, /data/b], dir-to-flag {/data/a=A, /data/b=B} and flag-to-dir
        // {A=/data/a, B=/data/b}.
        String syncDir = prop.getProperty(SYNC_DIR, "");
        if (!"".equals(syncDir)) {
            String[] syncDirPairArray = syncDir.split(DIR_DELIMITER);
            for (int i = 0; i < syncDirPairArray.length; i++) {
                // Each entry needs an '@' followed by a flag; parts after a second '@' are
                // ignored, so "/data/a@A@x" still maps /data/a to A.
                String[] pairTemp = syncDirPairArray[i].split(FLAG_DELIMITER);
                addSyncDirFlagMap(pairTemp[0], pairTemp[1]);
                syncDirs.add(pairTemp[0]);
            }
            log.info(SYNC_DIR + ": " + syncDir);
        }

        String receiveDir = prop.getProperty(RECEIVE_DIR, "");
        if (!"".equals(receiveDir)) {
            String[] receiveDirPairArray = receiveDir.split(DIR_DELIMITER);
            for (int i = 0; i < receiveDirPairArray.length; i++) {
                String[] pairTemp = receiveDirPairArray[i].split(FLAG_DELIMITER);
                addReceiveDirFlagMap(pairTemp[0], pairTemp[1]);
                receiveDirs.add(pairTemp[0]);
            }
            log.info(RECEIVE_DIR + ": " + receiveDir);
        }

        // The output directory is required. Sync and receive directories have already been
        // recorded when this check throws.
        String outDirStr = prop.getProperty(OUT_DIR, "");
        if (!"".equals(outDirStr)) {
            outDir = outDirStr;
            log.info(OUT_DIR + ": " + outDirStr);

            // make fsync out directory
            File dir = new File(outDir);
            // An existing plain file at this path is rejected; a missing path is created together
            // with any missing parent directories.
            if (dir.exists()) {
                if (!dir.isDirectory()) {
                    throw new FSYNCException(outDir + " must is directory!");
                }
            } else {
                try {
                    FileUtils.forceMkdir(dir);
                    log.info("Make directory: " + dir.getPath());
                } catch (IOException e) {
                    throw new FSYNCException("Don't make directory [" + dir.getPath() + "]", e);
                }
            }
        } else {
            throw new FSYNCException(OUT_DIR + " is null!");
        }

        String shutdownPortString = prop.getProperty(SHUTDOWN_PORT, "50756");
        if (!"".equals(shutdownPortString)) {
            try {
                shutdownPort = Integer.parseInt(shutdownPortString);
            } catch (NumberFormatException nfe) {
                // keep the default port
            }
        }
        log.info(SHUTDOWN_PORT + ": " + shutdownPort);

        String gzipString = prop.getProperty(GZIP, "true");
        if ("false".equals(gzipString)) {
            gzip = false;
        } else {
            gzip = true;
        }
        log.info(GZIP + ":" + gzip);
    }

    public String getMqSenderUri() {
        return mqSenderUri;
    }

    public String getMqReceiverUri() {
        return mqReceiverUri;
    }

    /**
     * These getters trim on every call and need configure to have set the field first.
     */
    public String getRunModel() {
        return runModel.trim();
    }

    public String getCharset() {
        return charset.trim();
    }

    public List<String> getIncludeFilenamePatterns() {
        return this.includeFilenamePatternList;
    }

    public List<String> getExcludeFilenamePatterns() {
        return this.excludeFilenamePatternList;
    }

    /**
     * Returns the live list, so changes made by a caller are seen by every other user of this
     * instance.
     */
    public List<String> getSyncDirs() {
        return this.syncDirs;
    }

    public List<String> getReceiveDirs() {
        return this.receiveDirs;
    }

    public String getOutDir() {
        return this.outDir.trim();
    }

    public Map<String, String> getSyncDirFlagMap() {
        return this.syncDirFlagMap;
    }

    public Map<String, String> getFlagSyncDirMap() {
        return this.flagSyncDirMap;
    }

    public Map<String, String> getReceiveDirFlagMap() {
        return this.receiveDirFlagMap;
    }

    public Map<String, String> getFlagReceiveDirMap() {
        return this.flagReceiveDirMap;
    }

    /**
     * Keeps both maps in step. Reusing a directory replaces its flag in the first map but leaves
     * the old flag's entry in the second, and the reverse holds for a reused flag.
     */
    public void addSyncDirFlagMap(String dir, String flag) {
        this.syncDirFlagMap.put(dir, flag);
        this.flagSyncDirMap.put(flag, dir);
    }

    public void addReceiveDirFlagMap(String dir, String flag) {
        this.receiveDirFlagMap.put(dir, flag);
        this.flagReceiveDirMap.put(flag, dir);
    }

    public int getShutdownPort() {
        return shutdownPort;
    }

    public boolean isGzip() {
        return gzip;
    }
}
