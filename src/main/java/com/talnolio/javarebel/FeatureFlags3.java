package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Collections;

/**
 * Finds the agent plugins visible to a class loader and applies them. No plugins come with the
 * agent, so a loader gets no plugin roots and there is nothing to apply.
 */
public class FeatureFlags3
{
  public static PluginLoadResult loadPlugins(ClassLoader loader, ClassResourceSourceWrapper source)
  {
    return new PluginLoadResult(null, Collections.EMPTY_LIST);
  }

  public static void applyPlugins(ClassLoader loader, Collection pluginSet)
  {
  }
}
