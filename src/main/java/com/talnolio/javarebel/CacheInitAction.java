/*
 * Privileged action that opens the class cache file and returns null.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

final class CacheInitAction implements PrivilegedAction {

  @Override
  public Object run() {
      ClassCache.init();
      return null;
  }
}
