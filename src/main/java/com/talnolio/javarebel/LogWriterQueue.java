package com.talnolio.javarebel;

import java.io.IOException;

/**
 * Hands roll requests to the log writer, which closes the log, renames it and starts a new one
 * under its lock; the request is done when that has happened or failed.
 */
public class LogWriterQueue {
  public static void submit(RollRequest r) {
    try {
      Logger2.rollTo(r.getTarget());
    } catch (IOException e) {
      System.err.println("Could not roll the log file: " + e.getMessage());
    } finally {
      r.setDone();
    }
  }
}
