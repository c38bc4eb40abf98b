/*
 * Keeps FileInfo records in memory, keyed by their toKey() value and guarded by one reentrant
 * lock; subclasses decide how the records are loaded and persisted. Reads hand out fresh lists or
 * maps built under the lock, and getFlagFileInfoMap groups the records by their source flag.
 * addFileInfo may refuse to replace a stored record, and addFileInfos drops refused records
 * without notice.
 */
package com.fennelin.ecom.fsync.cfg;

import com.fennelin.ecom.fsync.message.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>管理FileInfo.</p>
 * */
public abstract class AbstractFileInfoManager {
  /**
   * One record per key: a later accepted add replaces the earlier record with the same toKey().
   */
  private Map<String, FileInfo> map = new HashMap<String, FileInfo>();
  /**
   * Reentrant, because getFlagFileInfoMap calls getFileInfos and addFileInfos calls addFileInfo
   * while already holding it.
   */
  private Lock lock = new ReentrantLock();

  public abstract void syncFileInfos();
  public abstract void loadFileInfos();

  private List<FileInfo> getFileInfos() {
    lock.lock();
    try {
      // Copies the values so that callers iterate a snapshot rather than the live map.
      return new ArrayList<FileInfo>(map.values());
    } finally {
      lock.unlock();
    }
  }

  /** 文件信息的来源：发送者，接收者.*/
  public List<FileInfo> getFileInfos(String flag) {
    lock.lock();
    try {
      // Null when no record carries this flag; the list comes from a freshly built map, so
      // changing it leaves the store untouched.
      return this.getFlagFileInfoMap().get(flag);
    } finally {
      lock.unlock();
    }
  }

  public Map<String, List<FileInfo>> getFlagFileInfoMap() {
    lock.lock();
    try {
      // Groups records by source flag: records flagged A, B, A become {A: [first, third], B:
      // [second]}, in the map's iteration order.
      Map<String, List<FileInfo>> flagFileInfoMap = new HashMap<String, List<FileInfo>>();
      List<FileInfo> fileInfoList = getFileInfos();
      for (FileInfo fileInfo : fileInfoList) {
        if (flagFileInfoMap.containsKey(fileInfo.getSourceFlag())) {
          flagFileInfoMap.get(fileInfo.getSourceFlag()).add(fileInfo);
        } else {
          List<FileInfo> fileInfos = new ArrayList<FileInfo>();
          fileInfos.add(fileInfo);
          flagFileInfoMap.put(fileInfo.getSourceFlag(), fileInfos);
        }
      }
      return flagFileInfoMap;
    } finally {
      lock.unlock();
    }
  }

  public boolean addFileInfo(FileInfo fileInfo) {
    lock.lock();
    try {
      String key = fileInfo.toKey();
      FileInfo fi = map.get(key);
      // Refuses the new record when the stored one ends before it starts: stored end 100 with new
      // start 150 returns false, while a new start of 80 or 100 replaces it.
      if (fi != null && fi.getEndPosition() < fileInfo.getStartPosition()) {
        return false;
      }
      map.put(key, fileInfo);
      return true;
    } finally {
      lock.unlock();
    }
  }

  public FileInfo getFileInfo(String key) {
    lock.lock();
    try {
      return map.get(key);
    } finally {
      lock.unlock();
    }
  }

  public void addFileInfos(List<FileInfo> fileInfos) {
    lock.lock();
    try {
      // The whole batch runs under one lock hold, so no other thread sees it half applied; each
      // addFileInfo result is ignored.
      for (FileInfo fileInfo : fileInfos) {
        addFileInfo(fileInfo);
      }
    } finally {
      lock.unlock();
    }
  }

  public FileInfo getFileInfo(Message message) {
    lock.lock();
    try {
      // The message is converted to a FileInfo only to derive its lookup key.
      return map.get(message.convert().toKey());
    } finally {
      lock.unlock();
    }
  }

  public void removeFileInfo(FileInfo fileInfo) {
    lock.lock();
    try {
      map.remove(fileInfo.toKey());
    } finally {
      lock.unlock();
    }
  }
}
