package com.talnolio.javarebel;

import java.io.File;

/**
 * A library jar of a resource container.
 */
public class LibEntry {
  private final ResourceBase owner;
  private final File jar;

  public LibEntry(ResourceBase owner, File jar) {
    this.owner = owner;
    this.jar = jar;
  }

  public String toString() {
    return jar + " of " + owner;
  }
}
