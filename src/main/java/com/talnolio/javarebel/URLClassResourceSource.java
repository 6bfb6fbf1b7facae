package com.talnolio.javarebel;

import java.io.IOException;
import java.net.URLClassLoader;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * A URLClassLoader's own classes and resources, from its URLs only (not its parents).
 */
class URLClassResourceSource implements ClassResourceSource {
  private final URLClassLoader loader;

  URLClassResourceSource(URLClassLoader loader) {
    this.loader = loader;
  }

  public Resource getLocalResource(String name) {
    return ResourceUtil.asResource(loader.findResource(name));
  }

  public Resource[] getLocalResources(String name) {
    try {
      return ResourceUtil.asResources(loader.findResources(name));
    } catch (IOException e) {
      return null;
    }
  }

  public Resource getClassResource(String className) {
    return getLocalResource(className.replace('.', '/') + ".class");
  }

  /** The loader is named by identity: this is logged while the loader is still being constructed. */
  public String toString() {
    return "URLs of " + ClassNameUtils.identityToString(loader);
  }
}
