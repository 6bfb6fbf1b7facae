/*
 * Hands out one shared Statistics, a NoOpStatistics made when the class loads.
 */
package org.zeroturnaround.javarebel;

public class StatisticsFactory {
  private static final Statistics instance = new NoOpStatistics();

  public static Statistics getInstance() {
    return instance;
  }
}
