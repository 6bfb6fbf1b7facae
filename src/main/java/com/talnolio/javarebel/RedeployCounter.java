package com.talnolio.javarebel;

/**
 * Counts the reloads that spared a redeploy: in total, and since the last heartbeat.
 */
public class RedeployCounter {
  private static long total;
  private static long thisInterval;
  private static long firstSaved;

  static synchronized void increment() {
    thisInterval++;
  }

  /**
   * Closes the current heartbeat interval, adding its count to the total.
   */
  public static synchronized void writeHeartbeat() {
    if (thisInterval > 0 && firstSaved == 0)
      firstSaved = System.currentTimeMillis();
    total += thisInterval;
    thisInterval = 0;
  }

  /**
   * Time of the first heartbeat that saved a redeploy, 0 before that.
   */
  public static synchronized long getFirstSavedRedeploy() {
    return firstSaved;
  }

  public static synchronized long getTotalRedeployCount() {
    return total + thisInterval;
  }

  public static synchronized long getRedeployCountThisHeartbeatInterval() {
    return thisInterval;
  }
}
