package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.LogFile;
import com.talnolio.javarebel.internalsdk.LogFileListener;

/**
 * Does nothing; used until a listener is set.
 */
class DefaultLogFileListener implements LogFileListener {
  public void onLogFileStart(LogFile f) {
  }

  public void onLogFileFinish(LogFile f) {
  }
}
