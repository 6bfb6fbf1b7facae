/*
 * Pairs a directory with the ResourceBase that owns it; toString shows both, as "dir of owner".
 */
package com.talnolio.javarebel;

import java.io.File;

/**
 * A directory of a resource container.
 */
public class Directory {
  private final ResourceBase owner;
  private final File dir;

  public Directory(ResourceBase owner, File dir) {
    this.owner = owner;
    this.dir = dir;
  }

  public File getDir() {
    return dir;
  }

  public String toString() {
    return dir + " of " + owner;
  }
}
