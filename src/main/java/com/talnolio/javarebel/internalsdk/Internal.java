/*
 * One getter per integration of the internal SDK, ten in all, each returning that integration's
 * own interface so callers can reach every service from a single instance.
 */
package com.talnolio.javarebel.internalsdk;

/**
 * The agent's internal services, reached through InternalFactory.
 */
public interface Internal {
  LiveAppIntegration getLiveApp();
  LiveReloadIntegration getLiveReload();
  LiveSourceIntegration getLiveSource();
  LoggerIntegration getLogger();
  RuntimeIntegration getRuntime();
  ServletSourceIntegration getServletSource();
  LicenseIntegration getLicenseIntegration();
  ToolbarIntegration getToolbarIntegration();
  PluginIntegration getPluginIntegration();
  ClassBytecodeProcessorIntegration getClassBytecodeProcessorIntegration();
}
