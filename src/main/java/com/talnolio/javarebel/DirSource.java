/*
 * Serves resources from files under a root directory, checking on every lookup whether the file
 * exists. The plural lookup wraps the single one, so it yields one resource or null.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.LiveDirSource;

import java.io.File;
import java.net.MalformedURLException;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Classes and resources read from a directory; a changed file is read anew on each lookup.
 */
public class DirSource implements LiveDirSource, ClassSource, ResourceSource {
  private final File root;

  public DirSource(File root) {
    this.root = root;
  }

  File getRoot() {
    return root;
  }

  public Resource getLocalResource(String name) {
    File file = new File(root, name);
    // A missing file gives null, not a resource.
    if (!file.exists()) {
      return null;
    }
    try {
      return ResourceUtil.asResource(file.toURI().toURL());
    } catch (MalformedURLException e) {
      return null;
    }
  }

  public Resource[] getLocalResources(String name) {
    Resource r = getLocalResource(name);
    // Null rather than an empty array when nothing matches.
    return r == null ? null : new Resource[] { r };
  }

  public String toString() {
    return "Directory [" + root + "]";
  }
}
