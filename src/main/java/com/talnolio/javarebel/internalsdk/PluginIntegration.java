/*
 * Asks and sets, per class loader, whether plugins are disabled, with a separate flag for webapp
 * class loaders. It also validates plugin bytes, gives the boot plugin classes and runs a startup
 * check.
 */
package com.talnolio.javarebel.internalsdk;

import java.util.Collection;

public interface PluginIntegration {
  boolean arePluginsDisabled(ClassLoader cl);
  /**
   * lookInParent chooses whether the loader's parents are consulted as well.
   */
  boolean arePluginsDisabled(ClassLoader cl, boolean lookInParent);
  boolean isWebappClassLoader(ClassLoader cl);
  boolean isWebappClassLoaderPluginsDisabled(ClassLoader cl);
  void setWebappsClassLoaderPluginsDisabled(ClassLoader cl, boolean disabled);
  void validatePlugin(byte[] bytes);
  Collection getBootPluginClasses();
  String startupDoneCheck();
}
