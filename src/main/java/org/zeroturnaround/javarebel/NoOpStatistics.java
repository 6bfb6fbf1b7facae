/*
 * Implements Statistics as a stand-alone stub that records nothing: numeric queries return zero,
 * reports and errors are discarded, and no used containers are ever listed.
 */
package org.zeroturnaround.javarebel;

final class NoOpStatistics implements Statistics {

  public float redeployLengthInSeconds() { return 0f; }
  public int historyLengthInDays() { return 0; }
  public int redeployCountLast30Days() { return 0; }
  public int redeployCountLast365Days() { return 0; }

  public void reportUsedContainer(String product, String version) {}
  /**
   * Returns a new zero-length array on each call rather than null, so callers can loop over the
   * rows without a null check.
   */
  public String[][] getUsedContainers() { return new String[0][2]; }
  public void clearUsedContainers() {}

  public void reportError(Throwable error, String description, String info) {}
}
