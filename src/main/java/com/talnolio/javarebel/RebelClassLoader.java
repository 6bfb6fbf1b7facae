package com.talnolio.javarebel;

/**
 * The agent's view of one registered class loader: the loader, the root paths found for it and
 * the class source attached to it (null when none).
 */
public interface RebelClassLoader {

  ClassLoader getClassLoader();

  void applyPaths(String[] paths);

  void applySourceFilter(ClassSource source);
}
