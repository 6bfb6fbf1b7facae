package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import org.zeroturnaround.javarebel.integration.IntegrationPlugin;

/**
 * Finds the agent plugins that a class loader declares (META-INF/services/
 * org.zeroturnaround.javarebel.integration.IntegrationPlugin, classes defined by that loader) and
 * applies them. Plugins give a loader no local roots.
 */
public class PluginLoader
{
  public static PluginLoadResult loadPlugins(ClassLoader loader, ClassResourceSourceWrapper source)
  {
    List plugins = new ArrayList();
    if (!InternalFactory.getInstance().getPluginIntegration().arePluginsDisabled(loader))
      for (Iterator i = ServiceLoader.load(IntegrationPlugin.class, loader).iterator(); i.hasNext();) {
        Object plugin = i.next();
        if (plugin.getClass().getClassLoader() == loader)
          plugins.add(plugin);
      }
    return new PluginLoadResult(null, plugins);
  }

  public static void applyPlugins(ClassLoader loader, Collection pluginSet)
  {
    for (Iterator i = pluginSet.iterator(); i.hasNext();)
      ((IntegrationPlugin) i.next()).preinit();
  }
}
