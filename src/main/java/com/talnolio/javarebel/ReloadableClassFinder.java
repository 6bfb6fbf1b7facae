/*
 * Looks up a reloadable class through the integration factory. With a security manager installed,
 * the lookup runs as a privileged FindClassAction under the given access context; a
 * ClassNotFoundException thrown inside is unwrapped and rethrown as is, while other checked
 * exceptions go through rethrow. Without one it calls the factory directly.
 */
package com.talnolio.javarebel;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;

import org.zeroturnaround.javarebel.IntegrationFactory;

public class ReloadableClassFinder {

  public static Class findReloadableClass(ClassLoader loader, String name, AccessControlContext acc)
      throws ClassNotFoundException {
    if (System.getSecurityManager() != null) {
      try {
        return (Class)AccessController.doPrivileged(new FindClassAction(loader, name), acc);
      } catch (PrivilegedActionException e) {
        Exception thrown = e.getException();
        if (thrown instanceof ClassNotFoundException) {
          throw (ClassNotFoundException)thrown;
        } else {
          throw ClassNameUtils.rethrow(thrown);
        }
      }
    } else {
      return IntegrationFactory.getInstance().findReloadableClass(loader, name);
    }
  }
}
