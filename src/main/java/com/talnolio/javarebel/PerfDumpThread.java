package com.talnolio.javarebel;

/**
 * Wakes every 5 seconds and writes the report and stack dumps as configured; the loop never ends.
 */
final class PerfDumpThread extends Thread {
  public void run() {
    while(true) {
      try {
        sleep(5 * 1000);
      } catch (InterruptedException ire) {
        // ignored, we don't interrupt that
      }
      if (PerfTimer.isPerfLogEnabled()) {
        PerfTimer.reportNow();
      }
      if (PerfTimer.getDumpIntervalMillis() > 0) {
        PerfTimer.dumpStacksIfDue();
      }
      if (PerfTimer.isTestHacksEnabled() && (Heartbeat.lastTimeMillis + 50000 < System.currentTimeMillis())) {
        // Dump again when no thread dump happened within the last 50 seconds.
        PerfTimer.dumpStacksIfDue();
      }
    }
  }
}
