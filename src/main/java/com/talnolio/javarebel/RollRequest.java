package com.talnolio.javarebel;

import java.io.File;

/**
 * Asks the log writer to rename the current log file to target and start a new one. The
 * submitter waits on this object until isDone.
 */
public class RollRequest {
  private final File target;
  private boolean done;

  public RollRequest(File target) {
    this.target = target;
  }

  public File getTarget() {
    return target;
  }

  public synchronized boolean isDone() {
    return done;
  }

  public synchronized void setDone() {
    done = true;
    notifyAll();
  }
}
