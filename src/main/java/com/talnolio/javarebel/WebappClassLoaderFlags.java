package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/**
 * Per class loader plugin switches: which loaders are webapp loaders and for which the webapp
 * plugins are off. Loaders are held weakly.
 */
public class WebappClassLoaderFlags {
  private static final int WEBAPP = 1;
  private static final int WEBAPP_PLUGINS_DISABLED = 2;

  private static final Map flags = Collections.synchronizedMap(new WeakIdentityHashMap());

  private static boolean has(ClassLoader cl, int flag) {
    Integer f = (Integer) flags.get(cl);
    return f != null && (f.intValue() & flag) != 0;
  }

  private static synchronized void set(ClassLoader cl, int flag, boolean on) {
    Integer f = (Integer) flags.get(cl);
    int v = f == null ? 0 : f.intValue();
    flags.put(cl, Integer.valueOf(on ? v | flag : v & ~flag));
  }

  /** Disabled through the loader's own switch, or one of its parents'. */
  public static boolean arePluginsDisabled(ClassLoader cl) {
    return isWebappClassLoaderPluginsDisabled(cl) || arePluginsDisabled(cl, true);
  }

  /** With lookInParent, true when a parent of the loader has its webapp plugins off. */
  public static boolean arePluginsDisabled(ClassLoader cl, boolean lookInParent) {
    if (lookInParent && cl != null) {
      for (ClassLoader parent = cl.getParent(); parent != null; parent = parent.getParent()) {
        if (isWebappClassLoaderPluginsDisabled(parent)) return true;
      }
    }
    return false;
  }

  public static boolean isWebappClassLoader(ClassLoader cl) {
    return has(cl, WEBAPP);
  }

  public static void setWebappClassLoader(ClassLoader cl) {
    set(cl, WEBAPP, true);
  }

  public static boolean isWebappClassLoaderPluginsDisabled(ClassLoader cl) {
    return has(cl, WEBAPP_PLUGINS_DISABLED);
  }

  public static void setWebappsClassLoaderPluginsDisabled(ClassLoader cl, boolean disabled) {
    set(cl, WEBAPP_PLUGINS_DISABLED, disabled);
  }
}
