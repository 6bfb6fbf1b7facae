/*
 * Answers whether a class loader, or a class within one, is excluded.
 */
package org.zeroturnaround.javarebel;

public interface Configuration {
  boolean isClassLoaderExcluded(ClassLoader cl);

  boolean isManagedClassExcluded(ClassLoader cl, String className);
}
