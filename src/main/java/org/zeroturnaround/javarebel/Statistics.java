/*
 * Reads redeploy statistics over fixed periods, and records the containers used and the errors
 * reported. getUsedContainers returns rows of strings, and clearUsedContainers empties them.
 */
package org.zeroturnaround.javarebel;

public interface Statistics {
  float redeployLengthInSeconds();
  int historyLengthInDays();
  int redeployCountLast30Days();
  int redeployCountLast365Days();
  void reportUsedContainer(String product, String version);
  String[][] getUsedContainers();
  void clearUsedContainers();
  void reportError(Throwable error, String description, String info);
}
