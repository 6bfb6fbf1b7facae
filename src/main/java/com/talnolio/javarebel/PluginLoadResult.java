package com.talnolio.javarebel;

import java.io.File;
import java.util.Collection;

/**
 * The plugins found for a class loader and the local roots they provide.
 */
public class PluginLoadResult {
  public final File[] localRoots;
  public final Collection pluginSet;

  public PluginLoadResult(File[] localRoots, Collection pluginSet) {
    this.localRoots = localRoots;
    this.pluginSet = pluginSet;
  }
}
