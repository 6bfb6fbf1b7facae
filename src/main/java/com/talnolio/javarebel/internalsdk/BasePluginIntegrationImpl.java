package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.WebappClassLoaderFlags;

/**
 * This class keeps no state; every method delegates to the static method of the same name on
 * WebappClassLoaderFlags.
 */
public abstract class BasePluginIntegrationImpl implements PluginIntegration
{

  public boolean arePluginsDisabled(ClassLoader cl)
  {
    return WebappClassLoaderFlags.arePluginsDisabled(cl);
  }
  
  public boolean arePluginsDisabled(ClassLoader cl, boolean lookInParent)
  {
    // lookInParent is passed through unchanged.
    return WebappClassLoaderFlags.arePluginsDisabled(cl, lookInParent);
  }

  public boolean isWebappClassLoader(ClassLoader loader)
  {
    return WebappClassLoaderFlags.isWebappClassLoader(loader);
  }

  public boolean isWebappClassLoaderPluginsDisabled(ClassLoader loader)
  {
    return WebappClassLoaderFlags.isWebappClassLoaderPluginsDisabled(loader);
  }

  public void setWebappsClassLoaderPluginsDisabled(ClassLoader loader, boolean disabled)
  {
    WebappClassLoaderFlags.setWebappsClassLoaderPluginsDisabled(loader, disabled);
  }

}
