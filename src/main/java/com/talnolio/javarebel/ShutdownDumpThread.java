/*
 * Shutdown hook body that writes PerfTimer's full report once as the JVM exits.
 */
package com.talnolio.javarebel;

final class ShutdownDumpThread extends Thread {
  public void run() {
    PerfTimer.reportNow();
  }
}
