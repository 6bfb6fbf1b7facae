/*
 * Heartbeat writing, redeploy counts and timing, reporting and display switches, and a hook called
 * when a class is reloaded.
 */
package com.talnolio.javarebel.internalsdk;

public interface LicenseIntegration {
  void writeHeartbeat();
  long getFirstSavedRedeploy();
  long getTotalRedeployCount();
  int turnaroundTime();
  long getRedeployCountThisHeartbeatInterval();
  void logReporting(String msg);
  boolean useNativeProxy();
  boolean isShowDisabledPlugins();
  void notifyClassReloaded();
}
