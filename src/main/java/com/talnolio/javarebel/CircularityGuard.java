package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

/**
 * Records, per thread, the (internal name, loader) pairs whose processing is in progress, so a
 * re-entrant attempt can be detected.
 */
public class CircularityGuard {

  private final ThreadLocal inProgress = new ThreadLocal() {
    protected Object initialValue() {
      return new HashSet();
    }
  };

  private static String key(String internalName, ClassLoader loader) {
    return internalName + '@' + System.identityHashCode(loader);
  }

  public boolean isInProgress(String internalName, ClassLoader loader) {
    return ((Set) inProgress.get()).contains(key(internalName, loader));
  }

  public void begin(String internalName, ClassLoader loader) {
    ((Set) inProgress.get()).add(key(internalName, loader));
  }

  public void end(String internalName, ClassLoader loader) {
    ((Set) inProgress.get()).remove(key(internalName, loader));
  }
}
