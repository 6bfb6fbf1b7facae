package org.zeroturnaround.javarebel.integration.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class MonitorUtil {

  /** Runs the action with the agent's own permissions, whatever code is on the stack. */
  public static Object disableSecurityManager(PrivilegedAction action) {
    return AccessController.doPrivileged(action);
  }
}
