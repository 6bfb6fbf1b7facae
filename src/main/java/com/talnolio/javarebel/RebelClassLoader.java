package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ResourceSource;

/**
 * The agent's view of one registered class loader: the loader, the root paths found for it and
 * the class source attached to it (null when none).
 */
public interface RebelClassLoader {

  ClassLoader getClassLoader();

  /**
   * The loader's own classes and resources.
   */
  ResourceSource getResourceSource();

  void applyPaths(String[] paths);

  void applySourceFilter(ClassSource source);
}
