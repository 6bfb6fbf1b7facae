package com.talnolio.javarebel;

import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/**
 * Allows registring a <code>ClassLoader</code> to manage anything related to
 * Java Rebel code libaries.
 * 
 * Note: If you write an URLClassLoader you can also make
 * it implement <code>ClassResourceSource</code> and register it along.
 */
public class RebelClassLoaders {
  
  private static final AgentLog log = AgentLog.getInstance("Core");
  /**
   * Weak identity keys: a loader can still be collected, and loaders that override equals stay
   * separate entries.
   */
  private static final Map rebelLoaders =
    Collections.synchronizedMap(new WeakIdentityHashMap());

  /**
   * method: registerRebelClassLoader 
   * signature: (Ljava/net/URLClassLoader;)V
   */
  public static void registerRebelClassLoader(URLClassLoader classLoader) {
    // Nothing is registered before premain has run, while ThreadGuard is active, or for excluded
    // loaders.
    if (!AgentEntry.premain_called ||
        ThreadGuard.isActive() ||
        ConfigurationFactory.getInstance().isClassLoaderExcluded(classLoader)) {
      return;
    }

    // Check and put happen under the map's lock, so each loader gets exactly one
    // RebelClassLoaderImpl.
    synchronized (rebelLoaders) {
      if (!rebelLoaders.containsKey(classLoader)) {
        RebelClassLoaderImpl rebelLoader =
          new RebelClassLoaderImpl(classLoader);
        // The map only records membership. The RebelLoader itself is kept under the
        // "RebelClassloader" key, which getRebelClassLoader must read back with the same name.
        FieldValueCache.setCachedFieldValue(classLoader, "RebelClassloader", rebelLoader);
        rebelLoaders.put(classLoader, Boolean.TRUE);
      }
    }
  }

  /**
   * @param classLoader the loader to register
   * @param classResourceSource the source the loader's classes are read from
   */
  public static void registerRebelClassLoader(ClassLoader classLoader,
      ClassResourceSource classResourceSource) {
    if (!AgentEntry.premain_called ||
        ThreadGuard.isActive() ||
        ConfigurationFactory.getInstance().isClassLoaderExcluded(classLoader)) {
      return;
    }

    synchronized (rebelLoaders) {
      if (!rebelLoaders.containsKey(classLoader)) {

        RebelClassLoaderImpl rebelLoader =
          new RebelClassLoaderImpl(classLoader, classResourceSource);
        FieldValueCache.setCachedFieldValue(classLoader, "RebelClassloader", rebelLoader);
        rebelLoaders.put(classLoader, Boolean.TRUE);
      }
    }
  }

  /**
   * Allows to check if the given <code>ClassLoader</code> was registered with JavaRebel.
   */
  public static boolean isRebelClassLoader(ClassLoader loader) {
    return getRebelClassLoader(loader) != null;
  }

  public static RebelLoader getRebelClassLoader(ClassLoader loader) {
    // A loader that already implements RebelLoader is its own RebelLoader and needs no
    // registration.
    if (loader instanceof RebelLoader) {
      return (RebelLoader)loader;
    }
    if (rebelLoaders.containsKey(loader)) {
      return (RebelLoader)FieldValueCache.getCachedFieldValue(loader,
          "RebelClassloader");
    } else {
      return null;
    }
  }

  static AgentLog getLog() {
    return log;
  }
}
