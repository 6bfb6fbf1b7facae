/*
 * Wraps the reloadable-class lookup for a loader and class name as a privileged action, so
 * ReloadableClassFinder can run it under AccessController with a given access context; run returns
 * the found class.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedExceptionAction;

import org.zeroturnaround.javarebel.IntegrationFactory;

/**
 * Privileged action that finds a reloadable class.
 */
final class FindClassAction implements PrivilegedExceptionAction {
  final ClassLoader loader;
  final String name;

  FindClassAction(ClassLoader loader, String name) {
    this.loader = loader;
    this.name = name;
  }

  public Class findClass() throws Exception {
    return IntegrationFactory.getInstance().findReloadableClass(loader, name);
  }
  
  public Object run() throws Exception {
    return findClass();
  }

}
