/*
 * Serves resources of one class loader by calling the loader's own findResource and findResources
 * through reflection. ClassLoader declares these methods without parent delegation. ResourceUtil
 * wraps the results, and getClassResource maps a class name onto the same lookup.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Reads a class loader's own resources through its findResource and findResources methods.
 */
public class FindResourceClassResourceSource implements ClassResourceSource {
  private final ClassLoader classLoader;

  public FindResourceClassResourceSource(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  public Resource getLocalResource(String name) {
    return ResourceUtil.asResource((URL) call("findResource", name));
  }

  public Resource[] getLocalResources(String name) {
    return ResourceUtil.asResources((Enumeration) call("findResources", name));
  }

  public Resource getClassResource(String className) {
    // For example, com.a.B becomes com/a/B.class.
    return getLocalResource(className.replace('.', '/') + ".class");
  }

  private Object call(String methodName, String name) {
    // Walks up from the runtime class, so a subclass override is found before ClassLoader's own
    // method. The first class that declares the method is the one invoked.
    for (Class c = classLoader.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Method m = c.getDeclaredMethod(methodName, new Class[] {String.class});
        m.setAccessible(true);
        return m.invoke(classLoader, new Object[] {name});
      } catch (NoSuchMethodException e) {
        // look in the superclass
      } catch (Exception e) {
        // Any failure while invoking gives null, the same as no resource found. A null URL then
        // becomes a null Resource.
        return null;
      }
    }
    // Reached only when no class in the chain declares the method.
    return null;
  }

  public String toString() {
    return "FindResourceClassResourceSource(" + classLoader + ")";
  }
}
