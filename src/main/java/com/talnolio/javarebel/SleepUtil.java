/*
 * Sleeps for the given milliseconds, turning an interruption into a RuntimeException.
 */
package com.talnolio.javarebel;

public class SleepUtil {
  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException("failed to sleep", e);
    }
  }
}
