package org.zeroturnaround.javarebel.integration.util;

import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;

public class MonitorUtil {
  /** Runs the action with the security manager switched off, and returns its result. */
  public static Object disableSecurityManager(PrivilegedAction action) {
    Integration integration = IntegrationFactory.getInstance();
    integration.disableSecurityManager();
    try {
      return action.run();
    } finally {
      integration.enableSecurityManager();
    }
  }
}
