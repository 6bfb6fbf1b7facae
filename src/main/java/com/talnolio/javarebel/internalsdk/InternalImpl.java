/*
 * Aggregates one instance of each integration implementation and hands them out through getters.
 * All instances are created together when an InternalImpl is constructed and are never replaced,
 * so each getter returns the same object on every call for that InternalImpl.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.LoggerIntegrationImpl;
import com.talnolio.javarebel.ToolbarIntegrationImpl;

public class InternalImpl implements Internal
{
  private final LiveAppIntegration liveApp = new LiveAppIntegrationImpl();
  private final LiveReloadIntegration liveReload = new LiveReloadIntegrationImpl();
  private final LiveSourceIntegration liveSource = new LiveSourceIntegrationImpl();
  private final LoggerIntegration logger = new LoggerIntegrationImpl();
  private final RuntimeIntegration runtime = new RuntimeIntegrationImpl();
  private final ServletSourceIntegration servletSource = new ServletSourceIntegrationImpl();
  /**
   * Creating this instance initializes LicenseIntegrationImpl if it is not yet initialized. Its
   * static block then calls NativeFlags.initialize during this constructor.
   */
  private final LicenseIntegration licenseIntegration = new LicenseIntegrationImpl();
  private final ToolbarIntegration toolbarIntegration = new ToolbarIntegrationImpl();
  /**
   * The plugin integration inherits its class-loader flag methods from BasePluginIntegrationImpl.
   */
  private final PluginIntegration pluginIntegration = new PluginIntegrationImpl();
  private final ClassBytecodeProcessorIntegration classBytecodeProcessorIntegration = new ClassBytecodeProcessorIntegrationImpl();


  public LiveAppIntegration getLiveApp()
  {
    return liveApp;
  }

  public LiveReloadIntegration getLiveReload()
  {
    return liveReload;
  }

  public LiveSourceIntegration getLiveSource()
  {
    return liveSource;
  }

  public LoggerIntegration getLogger()
  {
    return logger;
  }

  public RuntimeIntegration getRuntime()
  {
    return runtime;
  }

  public ServletSourceIntegration getServletSource()
  {
    return servletSource;
  }

  public LicenseIntegration getLicenseIntegration()
  {
    return licenseIntegration;
  }

  public ToolbarIntegration getToolbarIntegration()
  {
    return toolbarIntegration;
  }

  public PluginIntegration getPluginIntegration()
  {
    return pluginIntegration;
  }

  public ClassBytecodeProcessorIntegration getClassBytecodeProcessorIntegration()
  {
    return classBytecodeProcessorIntegration;
  }
}
