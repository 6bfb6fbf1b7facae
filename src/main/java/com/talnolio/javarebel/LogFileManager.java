/*
 * Tracks this JVM's finished log files in a set ordered newest first and in an id map that also
 * holds the active file. It deletes the oldest files once their combined size passes 1 GiB
 * (1073741824 bytes) or their age passes 30 days. The constructor loads existing files, keeps only
 * those whose header matches the current JVM id, enforces the limits and then publishes itself
 * through getInstance. Each later finished file goes through addLogFile, and the listener is told
 * of every registered file.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.LogFileListener;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * Keeps track of the log files of this JVM.
 * Will delete the log files that exceed the total size or age limit.
 */
public class LogFileManager
{
  private static final AgentLog log = AgentLog.getInstance("Core-Log");
  
  private static final long MAX_TOTAL_SIZE = 1073741824L;
  
  private static final long MAX_AGE_MILLIS = 2592000000L;
  
  private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
  
  /**
   * Null until a constructor has run; it is assigned as the constructor's last step.
   */
  private static LogFileManager instance;
  
  private final Collection logFiles = new TreeSet();
  
  /**
   * Keyed by header id and holding both finished and active entries. registerStarted adds only
   * here, so the active file is outside the limit checks.
   */
  private final Map logFilesById = Collections.synchronizedMap(new HashMap());
  
  private volatile LogFileListener listener = new DefaultLogFileListener();
  
  public static LogFileManager getInstance()
  {
    return instance;
  }
  
  public LogFileManager(File[] files)
  {
    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      
      try {
        LogFileEntry entry = new LogFileEntry(file);
        if (JvmInfo.JVM_ID.equals(entry.header.jvmId)) {
          register(entry);
          
          if (log.isTraceEnabled()) {
            log.trace("Found; " + entry);
          }
        } else {
          log.info("Wrong JVM ID found in " + entry);
        }
      } catch (Exception e) {
        log.error("Failed to read '" + file + "'", e);
      }
    }
    
    if (log.isInfoEnabled()) {
      log.info("Found " + logFiles.size() + " log files from the disk.");
      log.info("Total log file size limit: " + MAX_TOTAL_SIZE + ", time limit: " + MAX_AGE_MILLIS + " ms");
    }
    
    enforceLimits();
    
    instance = this;
  }
  
  public void addLogFile(File file)
  {
    try {
      register(new LogFileEntry(file));
    } catch (Exception e) {
      log.error("Failed to read '" + file + "'", e);
    }
    
    // Limits are enforced even when reading the file failed, so a failed add can still delete
    // older files.
    enforceLimits();
  }
  
  private void register(LogFileEntry entry)
  {
    logFiles.add(entry);
    logFilesById.put(entry.getId(), entry);
    listener.onLogFileFinish(entry);
  }
  
  void registerStarted(LogFileEntry entry)
  {
    logFilesById.put(entry.getId(), entry);
    if (log.isTraceEnabled()) {
      log.trace("Found; " + entry);
    }
    listener.onLogFileStart(entry);
  }
  
  private void enforceLimits()
  {
    long maxTotalSize = MAX_TOTAL_SIZE;
    long oldestAllowedTime = System.currentTimeMillis() - MAX_AGE_MILLIS;
    
    boolean wipe = false;
    long lastLogTime = 0L;
    long totalSize = 0L;
    
    // Walks newest to oldest, adding up sizes. The first file that pushes the total past the limit
    // or is older than the cut-off is deleted along with every older file; e.g. sizes 600 MB, 300
    // MB and 200 MB reach 1100 MB at the third, and it alone goes.
    for (Iterator iter = logFiles.iterator(); iter.hasNext();) {
      LogFileEntry entry = (LogFileEntry) iter.next();
      
      if (!wipe) {
        totalSize += entry.length;
        lastLogTime = entry.lastModified;
        
        if (totalSize > maxTotalSize) {
          log.info("Total size (" + totalSize + ") exceeds limit (" + maxTotalSize + ").");
          wipe = true;
        } else if (entry.lastModified < oldestAllowedTime) {
          log.info("File date (" + formatTime(entry.lastModified) + ") is older than limit (" + formatTime(oldestAllowedTime) + ").");
          wipe = true;
        }
      }
      
      if (wipe) {
        try {
          deleteFile(entry.file);
          log.info("Deleted " + entry);
          // An entry whose delete fails stays in both collections, so a later call may try it
          // again.
          iter.remove();
          logFilesById.remove(entry.getId());
        } catch (Exception e) {
          log.error(null, e);
        }
      }
    }
    
    if (!wipe && log.isInfoEnabled()) {
      log.info("Total size of log files: " + totalSize);
      if (totalSize > 0) {
        // lastLogTime holds the last entry visited, which in newest-first order is the oldest kept
        // file.
        log.info("Oldest log file date: " + formatTime(lastLogTime));
      }
    }
  }
  
  public Collection getLogFiles()
  {
    // Iterating a synchronized map's view needs the map's own lock; the copy lets callers iterate
    // without holding it.
    synchronized (logFilesById) {
      return new ArrayList(logFilesById.values());
    }
  }
  
  public LogFileEntry getLogFile(String id)
  {
    return (LogFileEntry) logFilesById.get(id);
  }
  
  public void setListener(LogFileListener listener)
  {
    this.listener = listener;
  }
  
  private static void deleteFile(File file) throws IOException
  {
    if (!file.delete()) {
      throw new IOException("Unable to delete: " + file);
    }
  }
  
  static String formatTime(long time)
  {
    return dateFormat.format(new Date(time));
  }
}
