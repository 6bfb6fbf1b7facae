/*
 * Static helpers that find a class's runtime through the rebel class loader of its loader and pass
 * managed-class, class info and reload queries on to it. The lookup helpers give null or false
 * when there is no runtime. isModified, isModifiedByName and setReloadCheckListener use the
 * runtime directly, so their class or loader must have one.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Iterator;

import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Helper methods for accessing runtimes.
 *
 */
public abstract class RebelRuntimeUtil {

  public static ClassInfo getClassInfoOf(Class clazz) {
    RebelRuntime rt = getRuntimeOf(clazz);
    if(rt == null)
      return null;
    return rt.getClassInfo(clazz);
  }

  public static ClassInfo getClassInfoByName(
      ClassLoader loader,
      String className) {

    RebelRuntime rt = getRuntime(loader);
    if(rt == null)
      return null;
    return rt.getClassInfoByName(className);
  }

  public static boolean hasClassInfo(
      ClassLoader loader,
      String className) {
    return getClassInfoByName(loader, className) != null;
  }

  public static boolean isManagedClass(Class clazz) {
    RebelRuntime rt = getRuntimeOf(clazz);
    // Checks the manager by Class.getName(), the same key that rt.isManagedClass uses.
    return rt != null && (rt.getClassManager(clazz.getName()) != null);
  }

  /**
   * Stops at the first managed class; an empty collection gives false, and every element must be a
   * Class.
   */
  public static boolean anyManaged(Collection classes) {
    for(Iterator i = classes.iterator(); i.hasNext();) {
      Class clazz = (Class) i.next();
      if(isManagedClass(clazz))
        return true;
    }
    return false;
  }

  /* Get runtime for a loader.
   */
  public static RebelRuntime getRuntime(ClassLoader loader) {
    RebelLoader rebelLoader = RebelClassLoaders.getRebelClassLoader(loader);
    if(rebelLoader == null)
      return null;
    return rebelLoader.getRebelRuntime();
  }

  public static RebelRuntime getRuntimeOf(Class clazz) {
    RebelLoader rebelLoader =
      RebelClassLoaders.getRebelClassLoader(clazz.getClassLoader());
    if(rebelLoader == null)
      return null;
    return rebelLoader.getRebelRuntime();
  }

  public static RebelRuntime findRuntime(Class clazz) {
    RebelRuntime ret = getRuntimeOf(clazz);
    // Returns the runtime only when it also manages this class.
    return (ret != null && ret.isManagedClass(clazz)) ? ret : null;
  }

  public static void checkAndReload(Class c) {
    ReloaderFactory.getInstance().checkAndReload(c);
  }

  public static boolean isModified(Class clazz) {
    return getRuntimeOf(clazz).isModifiedClass(clazz);
  }

  public static boolean isModifiedByName(
      ClassLoader loader,
      String className) {
    return getRuntime(loader).reloadIfModified(className);
  }

  public static boolean reloadIfChanged(Class clazz) {
    // Unlike isModified, a class without a runtime or manager gives false here instead of failing.
    RebelRuntime rt = findRuntime(clazz);
    if(rt == null)
      return false;
    return rt.isModifiedClass(clazz);
  }

  /**
   * Register listener that should determine if the class has been modified.
   *
   * @param clazz The class.
   */
  public static void setReloadCheckListener(
      Class clazz,
      ReloadCheckListener listener) {

    getRuntimeOf(clazz).setReloadCheckListenerForClass(clazz, listener);
  }
}
