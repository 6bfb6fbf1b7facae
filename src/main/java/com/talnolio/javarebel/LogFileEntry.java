/*
 * Snapshots a log file's size and modification time together with its parsed or supplied header,
 * and orders entries newest first by modification time. Entries read from disk are inactive, while
 * an entry built with an explicit header is active. The id comes from the header, so entries with
 * equal header values share an id.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.LogFile;

import java.io.File;
import java.io.IOException;

public class LogFileEntry
    implements LogFile, Comparable
{
  public final File file;
  public final long length;
  public final long lastModified;
  public final LogFileHeader header;
  public final boolean active;
  
  public LogFileEntry(File file) throws IOException
  {
    this(file, new LogFileHeader(file), false);
  }
  
  public LogFileEntry(File file, LogFileHeader h)
  {
    this(file, h, true);
  }
  
  private LogFileEntry(File file, LogFileHeader h, boolean active)
  {
    this.file = file;
    // Size and time are read once here, so later writes to the file are not reflected.
    this.length = file.length();
    this.lastModified = file.lastModified();
    this.header = h;
    this.active = active;
  }
  
  public String getId()
  {
    return header.buildId();
  }
  
  /**
   * Equal times return 0, so a sorted set keeps only one of two files modified in the same
   * millisecond.
   */
  public int compareLogFile(LogFileEntry other)
  {
    // latest first i.e. other before this
    if (other.lastModified > lastModified)
      return 1;
    if (other.lastModified < lastModified)
      return -1;
    return 0;
  }
  
  public String toString()
  {
    return "Log File {" + "file=" + file.getName() + "; length=" + length + "; lastModified="
        + LogFileManager.formatTime(lastModified) + "; id=" + getId() + "}";
  }
  
  public File getFile()
  {
    return file;
  }
  
  public long getJvmStarted()
  {
    return header.jvmStarted;
  }
  
  public long getLogStarted()
  {
    return header.logStarted;
  }
  
  public long getLastModified()
  {
    return lastModified;
  }
  
  public boolean isActive()
  {
    return active;
  }
  
  public int compareTo(Object obj)
  {
    return compareLogFile((LogFileEntry) obj);
  }
}
