package com.talnolio.javarebel;

import java.util.LinkedList;

/**
 * Hands roll requests to the thread that writes the log file. The writer calls poll before
 * writing; for each request it closes the file, moves it to the request's target, opens a new file
 * and calls setDone.
 */
public class LogWriterQueue {
  private static final LinkedList requests = new LinkedList();

  public static void submit(RollRequest r) {
    synchronized (requests) {
      requests.add(r);
    }
  }

  /**
   * The oldest pending request, or null.
   */
  public static RollRequest poll() {
    synchronized (requests) {
      return (RollRequest) requests.poll();
    }
  }
}
