/*
 * Resource lookup over a fixed array of DirSource roots, one per given directory.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

/**
 * The local roots that plugins provide, searched in order; none when the roots are null.
 */
class LocalResourceSource implements ResourceSource {
  private final DirSource[] roots;

  LocalResourceSource(java.io.File[] roots) {
    this.roots = new DirSource[roots == null ? 0 : roots.length];
    for (int i = 0; i < this.roots.length; i++) {
      this.roots[i] = new DirSource(roots[i]);
    }
  }

  /**
   * The first root that has the name wins, and later roots are not asked.
   */
  public Resource getLocalResource(String name) {
    for (int i = 0; i < roots.length; i++) {
      Resource r = roots[i].getLocalResource(name);
      if (r != null) {
        return r;
      }
    }
    return null;
  }

  public Resource[] getLocalResources(String name) {
    // Stays null with no roots; otherwise each root's matches are passed to
    // ResourceLookupUtil.merge in root order.
    Resource[] result = null;
    for (int i = 0; i < roots.length; i++) {
      result = ResourceLookupUtil.merge(result, roots[i].getLocalResources(name));
    }
    return result;
  }
}
