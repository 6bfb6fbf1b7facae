/*
 * Writes ClassLoadStats' counters as one info line of the Core-Perf log when report() is called.
 */
package com.talnolio.javarebel;

/**
 * Adds the class load counts to the performance report.
 */
class ClassLoadReport implements PerfReporter {
  private static final AgentLog LOG = AgentLog.getInstance("Core-Perf");

  public void report() {
    // Each counter is read on its own, so a class counted meanwhile may show in a count but not
    // yet in its bytes.
    LOG.info("Classes loaded: reloadable " + ClassLoadStats.reloadableCount + " (" + ClassLoadStats.reloadableBytes
        + " bytes), instrumented " + ClassLoadStats.instrumentedCount + " (" + ClassLoadStats.instrumentedBytes
        + " bytes), other " + ClassLoadStats.otherCount + " (" + ClassLoadStats.otherBytes + " bytes); processed "
        + ClassLoadStats.totalBytes + " bytes");
  }
}
