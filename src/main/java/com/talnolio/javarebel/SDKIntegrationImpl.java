package com.talnolio.javarebel;

import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.AfterMainCallback;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/**
 * The agent side of the SDK Integration: bytecode processors by class name (slash-separated),
 * processors for bootstrap classes, after-main callbacks, and the class loaders registered for
 * reloading. The state is static; IntegrationFactory hands out one instance.
 */
public class SDKIntegrationImpl implements Integration {

  private static final AgentLog log = AgentLog.getInstance("Core-SDK");

  private static final Map processors = new HashMap(); // name -> List of ClassBytecodeProcessor
  private static final Map bootProcessors = new HashMap();
  private static final List afterMainCallbacks = new ArrayList();
  private static final Map modularLoaders = Collections.synchronizedMap(new WeakIdentityHashMap());
  private static final ThreadLocal suspendedSecurityManager = new ThreadLocal();

  private static void add(Map registry, String className, ClassBytecodeProcessor processor) {
    synchronized (registry) {
      List list = (List) registry.get(className);
      if (list == null) registry.put(className, list = new ArrayList());
      list.add(processor);
    }
  }

  private static byte[] run(Map registry, ClassLoader cl, String className, byte[] bytes) {
    List list;
    synchronized (registry) {
      list = (List) registry.get(className);
      if (list == null) return bytes;
      list = new ArrayList(list);
    }
    String dottedName = className.replace('/', '.');
    for (int i = 0; i < list.size(); i++) {
      ClassBytecodeProcessor p = (ClassBytecodeProcessor) list.get(i);
      try {
        byte[] result = p.process(cl, dottedName, bytes);
        if (result != null) bytes = result;
      } catch (Throwable t) {
        log.error("Processor " + p.getClass().getName() + " failed on " + dottedName, t);
      }
    }
    return bytes;
  }

  /**
   * Runs the processors registered for the class. From the class loader hook (atLoad) a class of a
   * registered loader goes to the loader's runtime instead, which runs them and instruments it.
   */
  public static byte[] runBytecodeProcessors(ClassLoader cl, String internalName, byte[] bytes, boolean atLoad) {
    RebelRuntime runtime = atLoad && cl != null ? RebelRuntimeUtil.getRuntime(cl) : null;
    if (runtime != null && !runtime.isDisabled()) {
      return runtime.processReloadableClass(internalName.replace('/', '.'), bytes);
    }
    return run(processors, cl, internalName, bytes);
  }

  /** Runs the processors on a new version of a managed class. */
  public static byte[] processManagedClass(ClassLoader cl, String internalName, byte[] bytes) {
    return run(processors, cl, internalName, bytes);
  }

  /** Returns null when no processor changed the class. */
  public static byte[] runBootClassProcessors(String internalName, byte[] bytes) {
    byte[] result = run(bootProcessors, null, internalName, bytes);
    return result == bytes ? null : result;
  }

  /** Forgets what was recorded for a class loader that is going away. */
  public static void runDestructionListeners(ClassLoader cl) {
    modularLoaders.remove(cl);
  }

  public static boolean isModularClassLoader(ClassLoader cl) {
    return cl != null && modularLoaders.containsKey(cl);
  }

  /** A copy, so callbacks may be removed while it is walked. */
  public static List getAfterMainCallbacks() {
    synchronized (afterMainCallbacks) {
      return new ArrayList(afterMainCallbacks);
    }
  }

  public static void removeAfterMainCallback(AfterMainCallback callback) {
    synchronized (afterMainCallbacks) {
      afterMainCallbacks.remove(callback);
    }
  }

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    add(processors, className, processor);
  }

  public void addBootClassProcessor(String className, ClassBytecodeProcessor processor) {
    add(bootProcessors, className, processor);
  }

  public void addAfterMainCallback(AfterMainCallback callback) {
    synchronized (afterMainCallbacks) {
      afterMainCallbacks.add(callback);
    }
  }

  public void registerClassLoader(ClassLoader cl, ClassResourceSource source) {
    RebelClassLoaders.registerRebelClassLoader(cl, source);
  }

  public void registerWebappClassLoader(ClassLoader cl) {
    WebappClassLoaderFlags.setWebappClassLoader(cl);
  }

  public void registerModularClassLoader(ClassLoader cl) {
    modularLoaders.put(cl, Boolean.TRUE);
  }

  /** The loader's class path changed: its sources are set up again on next use. */
  public void reinitializeClassLoader(ClassLoader cl) {
    RebelRuntime runtime = RebelRuntimeUtil.getRuntime(cl);
    if (runtime != null) runtime.getClassSource().resetInitialization();
  }

  public void unregisterClassLoader(ClassLoader cl) {
    RebelRuntime runtime = RebelRuntimeUtil.getRuntime(cl);
    if (runtime != null) runtime.destroy();
  }

  /** Null when the loader is not registered or has no reloadable version of the class. */
  public Class findReloadableClass(ClassLoader cl, String className) throws ClassNotFoundException {
    RebelRuntime runtime = RebelRuntimeUtil.getRuntime(cl);
    return runtime == null ? null : runtime.loadReloadableClass(className);
  }

  public Class defineReloadableClass(ClassLoader cl, String className, byte[] bytes, ProtectionDomain pd) {
    RebelRuntime runtime = RebelRuntimeUtil.getRuntime(cl);
    return runtime == null ? null : runtime.defineClass(className, bytes, pd);
  }

  /** True when the loader's resources are served from the configured sources. */
  public boolean isResourceReplaced(ClassLoader cl, String name) {
    RebelRuntime runtime = RebelRuntimeUtil.getRuntime(cl);
    return runtime != null && runtime.getClassSource().isActive();
  }

  public URL findResource(ClassLoader cl, String name) {
    RebelRuntime runtime = RebelRuntimeUtil.getRuntime(cl);
    return runtime == null ? null : runtime.getClassSource().getResourceUrl(name);
  }

  public Enumeration findResources(ClassLoader cl, String name) {
    RebelRuntime runtime = RebelRuntimeUtil.getRuntime(cl);
    return runtime == null ? null : runtime.getClassSource().getResources(name);
  }

  /** Switches the security manager off for the current thread's work, until enableSecurityManager. */
  public void disableSecurityManager() {
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      suspendedSecurityManager.set(sm);
      System.setSecurityManager(null);
    }
  }

  public void enableSecurityManager() {
    SecurityManager sm = (SecurityManager) suspendedSecurityManager.get();
    if (sm != null) {
      suspendedSecurityManager.set(null);
      System.setSecurityManager(sm);
    }
  }
}
