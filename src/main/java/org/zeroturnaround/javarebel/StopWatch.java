/*
 * Declares a single stop() method that takes no arguments and returns nothing.
 */
package org.zeroturnaround.javarebel;

public interface StopWatch {
  void stop();
}
