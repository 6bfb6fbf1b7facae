/*
 * Callback told when a log file starts and when it finishes.
 */
package com.talnolio.javarebel.internalsdk;

public interface LogFileListener {
  void onLogFileStart(LogFile logFile);
  void onLogFileFinish(LogFile logFile);
}
