package com.talnolio.javarebel;

import java.util.Collection;

/**
 * A tree of web application paths, relative to its root without a leading slash; "" is the root
 * and directories end with "/".
 */
public interface VirtualSource {

  Collection getAllPaths();

  /**
   * Null when the path does not exist.
   */
  VirtualResource getResource(String path);
}
