package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.oQ;

/**
 * This class keeps no state; every method delegates to the static method of the same name on oQ.
 */
public abstract class BasePluginIntegrationImpl implements PluginIntegration
{

  public boolean arePluginsDisabled(ClassLoader cl)
  {
    return oQ.arePluginsDisabled(cl);
  }
  
  public boolean arePluginsDisabled(ClassLoader cl, boolean lookInParent)
  {
    // lookInParent is passed through unchanged.
    return oQ.arePluginsDisabled(cl, lookInParent);
  }

  public boolean isWebappClassLoader(ClassLoader loader)
  {
    return oQ.isWebappClassLoader(loader);
  }

  public boolean isWebappClassLoaderPluginsDisabled(ClassLoader loader)
  {
    return oQ.isWebappClassLoaderPluginsDisabled(loader);
  }

  public void setWebappsClassLoaderPluginsDisabled(ClassLoader loader, boolean disabled)
  {
    oQ.setWebappsClassLoaderPluginsDisabled(loader, disabled);
  }

}
