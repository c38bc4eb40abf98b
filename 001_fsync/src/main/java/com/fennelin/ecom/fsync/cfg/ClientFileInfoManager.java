/*
 * Persists the receiver-side FileInfo records to one text file per configured receive flag, under
 * the receive subdirectory of the output directory, and reads them back. syncFileInfos writes each
 * record's toString() on its own line, and loadFileInfos parses each line with FileInfo.valueOf
 * and passes it through addFileInfo, so the base-class replacement rule also applies while
 * loading. The class's own lock keeps sync and load from running at the same time, while the
 * base-class lock still guards the map. I/O and encoding errors are logged and never thrown.
 */
package com.fennelin.ecom.fsync.cfg;

import com.fennelin.ecom.fsync.Constants;
import com.fennelin.ecom.fsync.util.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class ClientFileInfoManager extends AbstractFileInfoManager {
  /** 打印日志. */
  private static final Logger log = LogUtils.getLoggerForNormal();
  /**
   * Eager singleton; the private constructor leaves getInstance as the only way in.
   */
  private static final ClientFileInfoManager instance = new ClientFileInfoManager();
  /**
   * Separate from the base class's private lock: it orders only sync against load, and map access
   * still locks inside the base class.
   */
  private Lock lock = new ReentrantLock();

  public static ClientFileInfoManager getInstance() {
    return instance;
  }

  private ClientFileInfoManager() {}

  @Override
  public void syncFileInfos() {
    log.debug("Sync the file information received from memory to disk.");
    lock.lock();
    try {
      String receivePath = FilenameUtils.concat(CfgHelper.getOutDir(), Constants.OUT_RECEIVE_DIR);

      try {
          // A failure here is only logged; the file opens below would then fail and be logged per
          // flag.
          FileUtils.forceMkdir(new File(receivePath));
      } catch (IOException ex) {
          log.error("make direction[" + receivePath + "] error!", ex);
      }

      // A snapshot: records added after this point reach disk only at the next sync.
      Map<String, List<FileInfo>> flagFileInfoMap = getFlagFileInfoMap();
      // Only configured receive flags are written, so records under other flags stay in memory
      // only; a flag with no records keeps whatever file it already has.
      for (String flag : CfgHelper.getReceiveFlags()) {
        List<FileInfo> fileInfos = flagFileInfoMap.get(flag);
          if (null != fileInfos && !fileInfos.isEmpty()) {

              File file = new File(receivePath, flag + "." + Constants.OUT_FILE_SUFFIX);

              if (file.exists() && file.length() == 0) {
                  log.info("Delete file information configuration, file size: " + file.length() + " and file path " + file.getPath());
                  file.delete();
              }

              BufferedWriter bufWriter = null;
              try {
                  // Opened with append false, so the file is replaced by exactly the current
                  // records, and lines for removed records disappear.
                  bufWriter = new BufferedWriter(new OutputStreamWriter(
                                  new FileOutputStream(new File(receivePath, flag + "." + Constants.OUT_FILE_SUFFIX), false),
                                  CfgHelper.getCharset())
                  );
                  for (FileInfo fileInfo : fileInfos) {
                      // The line format must be one that FileInfo.valueOf parses back in
                      // loadFileInfos.
                      bufWriter.write(fileInfo.toString());
                      bufWriter.newLine();
                  }
              } catch (UnsupportedEncodingException ex) {
                  log.error("Not support the encoding: " + CfgHelper.getCharset(), ex);
              } catch (IOException ex) {
                  log.error("", ex);
              } finally {
                  // Closing flushes the buffer; the trailing lines would stay unwritten without
                  // it.
                  if (null != bufWriter) {
                      try {
                          bufWriter.close();
                      } catch (IOException ex) {
                          log.error("", ex);
                      }
                  }
              }
          }
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Loads the files that syncFileInfos writes, one per receive flag.
   */
  @Override
  public void loadFileInfos() {
    log.info("Load the configuration information for Receiver.");
    lock.lock();
    try {
      String receivePath = FilenameUtils.concat(CfgHelper.getOutDir(), Constants.OUT_RECEIVE_DIR);

      // A missing directory means nothing is loaded; it is created so that later syncs have a
      // place to write.
      if (new File(receivePath).exists()) {
        for (String flag : CfgHelper.getReceiveFlags()) {
            File file = new File(receivePath, flag + "." + Constants.OUT_FILE_SUFFIX);
            // A flag without a file starts with no records.
            if (!file.exists()) {
                continue;
            }

            log.info("Load the file information from [" + file.getPath() + "]");

            BufferedReader bufReader = null;
            try {
                bufReader = new BufferedReader(new InputStreamReader(
                                new FileInputStream(file), CfgHelper.getCharset()));
                String line = null;
                while (null != (line = bufReader.readLine())) {
                    // A later line with a repeated key replaces the earlier one unless addFileInfo
                    // refuses it.
                    addFileInfo(FileInfo.valueOf(line));
                }
            } catch (UnsupportedEncodingException ex) {
                log.error("Not support the encoding: " + CfgHelper.getCharset(), ex);
            } catch (IOException ex) {
                log.error("", ex);
            } finally {
                if (null != bufReader) {
                    try {
                        bufReader.close();
                    } catch (IOException ex) {
                        log.error("", ex);
                    }
                }
            }
        }
      } else {
          try {
              log.info("The configuration information for Receiver don't exist and create directory [" + receivePath + "].");
              FileUtils.forceMkdir(new File(receivePath));
          } catch (IOException e) {
              log.error("Don't create directory: " + receivePath, e);
          }
      }
    } finally {
      lock.unlock();
    }
  }
}
