/*
 * Static front over the Configuration singleton, which is captured once when the class loads; each
 * method forwards to a single getter. Directory and flag lookups go through two pairs of maps, dir
 * to flag and flag to dir, and return null for an unknown entry. The flag list methods copy map
 * values into a new list, so callers can change the result without touching the configuration.
 */
package com.fennelin.ecom.fsync.cfg;

import java.util.ArrayList;
import java.util.List;

public class CfgHelper {
  private static final Configuration cfg = Configuration.getInstance();

  public static String getRunModel() {
    return cfg.getRunModel();
  }

  public static String getMqSenderUri() {
    return cfg.getMqSenderUri();
  }

  public static String getMqReceiverUri() {
    return cfg.getMqReceiverUri();
  }

  public static String getCharset() {
    return cfg.getCharset();
  }

  public static List<String> getSyncDirs() {
    return cfg.getSyncDirs();
  }

  public static List<String> getReceiveDirs() {
      return cfg.getReceiveDirs();
  }

  public static String getSyncFlag(String syncDir) {
    // Null when the directory is not configured.
    return cfg.getSyncDirFlagMap().get(syncDir);
  }

  public static List<String> getSyncFlags() {
    // Follows the map's value order, and keeps a flag twice if two directories share it.
    return new ArrayList<String>(cfg.getSyncDirFlagMap().values());
  }

  public static String getSyncDir(String flag) {
    return cfg.getFlagSyncDirMap().get(flag);
  }

  public static String getReceiveFlag(String receiveDir) {
      return cfg.getReceiveDirFlagMap().get(receiveDir);
  }

  public static String getReceiveDir(String flag) {
      return cfg.getFlagReceiveDirMap().get(flag);
  }

  public static List<String> getReceiveFlags() {
      return new ArrayList<>(cfg.getReceiveDirFlagMap().values());
  }

  public static String getOutDir() {
    return cfg.getOutDir();
  }

  public static List<String> getIncludeFilenamePatterns() {
    return cfg.getIncludeFilenamePatterns();
  }

  public static List<String> getExcludeFilenamePatterns() {
    return cfg.getExcludeFilenamePatterns();
  }

  public static int getShutdownPort() {
    return cfg.getShutdownPort();
  }

    public static boolean isGzip() {
        return cfg.isGzip();
    }
}
