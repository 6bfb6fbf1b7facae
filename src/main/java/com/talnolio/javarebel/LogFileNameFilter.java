/*
 * Accepts directory entries whose names start with the given prefix and end with the rolling
 * thread's extension, which it reads back through that thread.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FilenameFilter;

class LogFileNameFilter implements FilenameFilter {
  final String prefix;
  final LogRollingThread roller;

  LogFileNameFilter(LogRollingThread roller, String prefix) {
    this.roller = roller;
    this.prefix = prefix;
  }

  public boolean accept(File dir, String name) {
    return name.startsWith(prefix) && name.endsWith(LogRollingThread.getExtension(this.roller));
  }
}
