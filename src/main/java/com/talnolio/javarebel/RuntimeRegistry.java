/*
 * Process-wide registry of runtimes by name, reached through its one static instance.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The live runtimes by name.
 */
public class RuntimeRegistry {

  private static final RuntimeRegistry instance = new RuntimeRegistry();

  /**
   * Synchronized, so runtimes can be added and removed from different threads; registering a name
   * again replaces the earlier runtime.
   */
  private final Map runtimes = Collections.synchronizedMap(new HashMap());

  public static RuntimeRegistry getInstance() {
    return instance;
  }

  public void register(String runtimeName, RebelRuntimeApi runtime) {
    runtimes.put(runtimeName, runtime);
  }

  public void unregister(String runtimeName) {
    runtimes.remove(runtimeName);
  }
}
