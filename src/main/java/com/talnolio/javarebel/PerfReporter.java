/*
 * Callback that PerfTimer runs through report() each time it writes its performance report.
 */
package com.talnolio.javarebel;

public interface PerfReporter {
  public void report();
}
