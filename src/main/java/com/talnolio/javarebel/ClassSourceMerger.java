package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Joins the class sources attached to one loader into one, searched in the given order.
 */
public final class ClassSourceMerger {

  private ClassSourceMerger() {
  }

  public static ClassSource merge(Collection sources) {
    if (sources.size() == 1) {
      return (ClassSource) sources.iterator().next();
    }
    return new Merged(new ArrayList(sources));
  }

  static final class Merged implements ClassSource {
    final List sources;

    Merged(List sources) {
      this.sources = sources;
    }

    public String toString() {
      return sources.toString();
    }
  }
}
