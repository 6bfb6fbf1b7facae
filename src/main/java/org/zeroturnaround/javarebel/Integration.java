package org.zeroturnaround.javarebel;

import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;

/**
 * The agent's services for integrations: bytecode processors, and the class loaders whose classes
 * are reloaded.
 */
public interface Integration {
  /** @param className slash-separated class name */
  void addIntegrationProcessor(String className, ClassBytecodeProcessor processor);

  /** Processors for classes of the bootstrap class loader; className is slash-separated. */
  void addBootClassProcessor(String className, ClassBytecodeProcessor processor);

  void addAfterMainCallback(AfterMainCallback callback);

  void registerClassLoader(ClassLoader cl, ClassResourceSource source);

  void registerWebappClassLoader(ClassLoader cl);

  void registerModularClassLoader(ClassLoader cl);

  void reinitializeClassLoader(ClassLoader cl);

  void unregisterClassLoader(ClassLoader cl);

  Class findReloadableClass(ClassLoader cl, String className) throws ClassNotFoundException;

  Class defineReloadableClass(ClassLoader cl, String className, byte[] bytes, ProtectionDomain pd);

  boolean isResourceReplaced(ClassLoader cl, String name);

  URL findResource(ClassLoader cl, String name);

  Enumeration findResources(ClassLoader cl, String name);

  void disableSecurityManager();

  void enableSecurityManager();
}
