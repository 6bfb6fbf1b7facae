/*
 * Rolls one log file by renaming it to a dated name, adding a three-digit index when several rolls
 * fall on one day, and passes each rolled file to a LogFileManager. The constructor moves a
 * non-empty leftover file aside, gives every existing rolled file to a new manager and schedules
 * the next roll for local midnight. As a daemon thread it checks every 30 minutes and rolls once
 * the file passes 100 MiB or midnight has passed, handing the rename to LogWriterQueue.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogRollingThread extends Thread
{
  private static final AgentLog log = AgentLog.getInstance("Core-Log");
  
  private static final long MAX_LOG_FILE_SIZE = 104857600L;
  
  private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  private final File logFile;
  private final String baseName;
  private final String extension;
  private final LogFileManager logFileManager;
  private long lastRollMillis;
  private int lastIndex = 0;
  private long nextRollTime;
  
  public LogRollingThread(File file) throws Exception
  {
    if (file == null) {
      throw new IllegalArgumentException("File must be provided.");
    }
    
    logFile = file;
    
    String path = file.getPath();
    // The path must contain a dot. baseName keeps the directory and everything before the last
    // dot, and extension keeps the dot and the rest, e.g. logs/app.log gives logs/app and .log.
    int p = path.lastIndexOf('.');
    baseName = path.substring(0, p);
    extension = path.substring(p);
    
    if (file.length() > 0) {
      // The leftover file is named after the day it was last written, not today.
      lastRollMillis = file.lastModified();
      findLastIndex();
      File outFile = nextRolledFile();
      if (!ConsoleSettings.isQuiet()) {
        System.out.println(NativeFlags.getDisplayName() + ": Renaming old log file to: " + outFile);
      }
      
      try {
        FileMover.move(file, outFile);
      } catch (IOException e) {
        System.err.println("Could not rename old log file: " + e.getMessage());
      }
    }
    
    // Runs after extension is set, because the name filter reads it back from this thread.
    File[] files = listRolledFiles();
    
    logFileManager = new LogFileManager(files);
    
    // The index is recomputed for today so that the next roll does not reuse a taken name.
    lastRollMillis = System.currentTimeMillis();
    findLastIndex();
    updateNextRollTime();
    
    setName(RuntimeInfo.getThreadNamePrefix() + "-log-rolling");
    setDaemon(true);
  }
  
  private File[] listRolledFiles()
  {
    File dir = logFile.getAbsoluteFile().getParentFile();
    String prefix = ListJoiner.substringAfterLast(baseName, File.separator) + "-";
    File[] result = dir.listFiles(new LogFileNameFilter(this, prefix));
    // No listing when the directory does not exist yet.
    return result == null ? new File[0] : result;
  }
  
  private void findLastIndex()
  {
    lastIndex = 0;
    
    try {
      File dir = logFile.getAbsoluteFile().getParentFile();
      String prefix = ListJoiner.substringAfterLast(baseName, File.separator) + "-" + dateFormat.format(new Date(lastRollMillis)) + "-";
      
      int psize = prefix.length();
      
      String[] files = dir.list();
      
      for (int i = 0; i < files.length; i++) {
        String name = files[i];
        if (name.startsWith(prefix) && name.endsWith(extension)) {
          
          // The three characters after the dated prefix are the index, e.g. app-<day>-007.log
          // gives 7. A name with non-digits there throws and is logged, which keeps the highest
          // index found before it.
          int index = Integer.parseInt(name.substring(psize, prefix.length() + 3));
          if (index > lastIndex) {
            lastIndex = index;
          }
        }
      }
      
      if (log.isTraceEnabled()) {
        log.trace("Found last log file index: " + lastIndex);
      }
      
    } catch (Throwable t) {
      log.error("Could not find last log file index:", t);
    }
  }
  
  private void updateNextRollTime()
  {
    nextRollTime = getNextMidnight(null);
  }
  
  //----------------------------------------------------------------------
  
  public void run()
  {
    int loop = 1;
    while (loop != 0) {
      try {
        rollIfNeeded();
        // A roll can come up to 30 minutes after midnight or after the size limit is passed.
        Thread.sleep(1800000);
      } catch (InterruptedException err) {
        log.error(null, err);
        loop = 0;
      } catch (Throwable t) {
        log.error(null, t);
      }
    }
  }
  
  private void rollIfNeeded() throws Exception
  {
    long actualSize = logFile.length();
    
    if (actualSize == 0) {
      return; //we don't roll zero-length files
    }
    long maxSize = MAX_LOG_FILE_SIZE;
    
    boolean roll = false;
    if (actualSize > maxSize) {
      log.info("Log file '" + logFile + "' size (" + actualSize + ") exceeded limit (" + maxSize + ").");
      roll = true;
    }
    
    boolean rollByTime = false;
    // Because empty files return early, nextRollTime stays in the past, and the time roll fires at
    // the first check that finds data.
    if (System.currentTimeMillis() >= nextRollTime) {
      log.info("Log file '" + logFile + "' time limit exceeded.");
      rollByTime = true;
      roll = true;
      updateNextRollTime();
    }
    
    if (roll) {
      
      File outFile = nextRolledFile();
      
      log.info("Renaming file '" + logFile + "' as '" + outFile + "'.");
      
      RollRequest request = new RollRequest(outFile);
      LogWriterQueue.submit(request);
      
      // wait until the rename has been carried out
      synchronized (request) {
        // isDone is re-checked after each wake-up, so this relies on whoever completes the request
        // to notify on the request object.
        while (!request.isDone()) {
          request.wait();
        }
      }
      
      logFileManager.addLogFile(outFile);
      lastRollMillis = System.currentTimeMillis();
      if (rollByTime) {
        // A time roll resets the index, so the new day's first roll can use the unindexed dated
        // name.
        lastIndex = 0;
      }
    }
  }
  
  private File nextRolledFile()
  {
    File resultFile = null;
    String prefix = baseName + "-" + dateFormat.format(new Date(lastRollMillis));
    // The plain dated name is tried first. If it is taken, the index goes to 1 here and to 2 in
    // the loop, so the first numbered name is -002.
    if (lastIndex == 0) {
      resultFile = new File(prefix + extension);
      if (!resultFile.exists())
        return resultFile;
      else
        lastIndex++;
    }
    do {
      lastIndex++;
      String index = ListJoiner.leftPad(Integer.toString(lastIndex), 3, '0');
      resultFile = new File(prefix + "-" + index + extension);
    } while (resultFile.exists());
    
    return resultFile;
  }
  
  public static long getNextMidnight(Date date)
  {
    Calendar cal = Calendar.getInstance();
    if (date != null) {
      cal.setTime(date);
    }
    // A null date means now, in the local time zone.
    cal.add(Calendar.DAY_OF_MONTH, 1);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    
    return cal.getTimeInMillis();
  }
  
  static String getExtension(LogRollingThread thread)
  {
    return thread.extension;
  }
}
