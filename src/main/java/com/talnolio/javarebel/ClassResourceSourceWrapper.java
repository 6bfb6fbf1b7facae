/*
 * Adapts a ClassResourceSource to the ResourceSource interface: each of the three lookups passes
 * straight to the wrapped source, with no caching, filtering or renaming of its own.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

/**
 * The loader's native class resource source as a source of the resolver.
 */
public class ClassResourceSourceWrapper implements ResourceSource {
  private final ClassResourceSource source;

  public ClassResourceSourceWrapper(ClassResourceSource source) {
    this.source = source;
  }

  public Resource getLocalResource(String name) {
    return source.getLocalResource(name);
  }

  public Resource[] getLocalResources(String name) {
    return source.getLocalResources(name);
  }

  public Resource getClassResource(String className) {
    return source.getClassResource(className);
  }

  public String toString() {
    // String.valueOf prints "null" for a null source instead of throwing.
    return String.valueOf(source);
  }
}
