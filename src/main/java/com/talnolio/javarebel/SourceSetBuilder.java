package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.ResourceSource;

/**
 * Collects the sources of a ResourceResolver: the loader's native sources in order, the rebel
 * paths (root URLs), the class source filter attached by application token (the last one given
 * wins) and the resource URLs registered by name.
 */
public class SourceSetBuilder {
  final List sources = new ArrayList();
  final List paths = new ArrayList();
  final Map registered = new HashMap();
  ClassSource filter;

  /**
   * A null source is skipped.
   */
  public void add(ResourceSource source) {
    if (source != null) {
      sources.add(source);
    }
  }

  public void addFilter(ClassSource filter) {
    this.filter = filter;
  }

  public void addPaths(String[] paths) {
    for (int i = 0; paths != null && i < paths.length; i++) {
      if (!this.paths.contains(paths[i])) {
        this.paths.add(paths[i]);
      }
    }
  }

  public ResourceResolver build() {
    return new ResourceResolver(this);
  }
}
