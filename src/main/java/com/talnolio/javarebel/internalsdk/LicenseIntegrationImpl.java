/*
 * Implements the license integration by forwarding each call to static helpers for redeploy
 * counting, reporting, property flags, plugin settings and reload notification.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.NativeFlags;
import com.talnolio.javarebel.PluginSettings;
import com.talnolio.javarebel.PropertyFlags;
import com.talnolio.javarebel.RedeployCounter;
import com.talnolio.javarebel.ReloadNotifier;
import com.talnolio.javarebel.ReportingLog;

public class LicenseIntegrationImpl implements LicenseIntegration {

  public void writeHeartbeat() {
    RedeployCounter.writeHeartbeat();
  }
  public long getFirstSavedRedeploy() {
    return RedeployCounter.getFirstSavedRedeploy();
  }
  public long getTotalRedeployCount() {
    return RedeployCounter.getTotalRedeployCount();
  }

  public int turnaroundTime() {
    return NativeFlags.getTurnaroundTime();
  }

  public long getRedeployCountThisHeartbeatInterval() {
    return RedeployCounter.getRedeployCountThisHeartbeatInterval();
  }

  public void logReporting(String string) {
    ReportingLog.log(string);
  }

  public boolean useNativeProxy() {
    // The answer comes from the boolean flag rebel.http.native_proxy_auth, read through
    // PropertyFlags.
    return PropertyFlags.getBoolean("rebel.http.native_proxy_auth");
  }

  public boolean isShowDisabledPlugins() {
    return PluginSettings.isShowDisabledPlugins();
  }
  public void notifyClassReloaded() {
    ReloadNotifier reloader = ReloadNotifier.getInstance();
    // onClassReloaded is invoked only when the notifier reports itself enabled; otherwise the call
    // does nothing.
    if (reloader.isEnabled()) {
      ReloadNotifier.getInstance().onClassReloaded();
    }
  }
  static {
    // Runs once when the class initializes, so NativeFlags is initialized before any method here,
    // such as turnaroundTime, can be called.
    NativeFlags.initialize();
  }
}
