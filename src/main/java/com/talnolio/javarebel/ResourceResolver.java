/*
 * Built once from a SourceSetBuilder, whose lists become fixed arrays here. Every single lookup
 * asks the rebel directories first, then the filter, then a registered URL, then the native
 * sources, and stops at the first hit. Multi-resource lookups merge all of them in the same order.
 * applyTo copies this configuration into another builder, so a resolver can be rebuilt with more
 * sources.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/**
 * Answers a loader's lookups from the sources a SourceSetBuilder collected. The rebel sources (the
 * directories of the rebel paths, then the class source filter) come before the native sources, so
 * files there win over the loader's own. Only resource URLs registered by name change later.
 */
public class ResourceResolver {
  /**
   * Native sources in the order the builder received them.
   */
  private final ResourceSource[] sources;
  /**
   * Only paths starting with "file:" become directories; other paths stay in paths but are never
   * searched here.
   */
  private final DirSource[] rebelDirs;
  private final String[] paths;
  private final ClassSource filter;
  /**
   * Concurrent, so register can run while other threads are doing lookups.
   */
  private final Map registered;

  ResourceResolver(SourceSetBuilder builder) {
    sources = (ResourceSource[]) builder.sources.toArray(new ResourceSource[builder.sources.size()]);
    // The builder has already deduplicated the paths, in first-added order.
    paths = (String[]) builder.paths.toArray(new String[builder.paths.size()]);
    List dirs = new ArrayList();
    for (int i = 0; i < paths.length; i++) {
      if (paths[i].startsWith("file:")) {
        // URI.create rejects a raw space, so spaces are escaped first; "file:/a b/" becomes
        // "file:/a%20b/".
        dirs.add(new DirSource(new File(URI.create(paths[i].replace(" ", "%20")))));
      }
    }
    rebelDirs = (DirSource[]) dirs.toArray(new DirSource[dirs.size()]);
    filter = builder.filter;
    // A copy, so names registered later on the builder do not reach this resolver.
    registered = new ConcurrentHashMap(builder.registered);
  }

  public void applyTo(SourceSetBuilder builder) {
    // addPaths skips paths the target builder already has.
    builder.addPaths(paths);
    // The target keeps its own filter when it has one; this one only fills an empty slot.
    if (filter != null && builder.filter == null) {
      builder.addFilter(filter);
    }
    // Entries here overwrite the target's entries with the same name.
    builder.registered.putAll(registered);
  }

  public boolean isActive() {
    // Registered URLs alone do not make the resolver active.
    return paths.length > 0 || filter != null;
  }

  public RebelSource[] getSources() {
    RebelSource[] result = new RebelSource[rebelDirs.length];
    for (int i = 0; i < rebelDirs.length; i++) {
      // One entry per file directory, in path order, with a null second argument.
      result[i] = new RebelSource(rebelDirs[i].getRoot(), null);
    }
    return result;
  }

  public void register(String fileName, URL url) {
    registered.put(fileName, url);
  }

  public Resource getResource(String name) {
    return getLocalResource(name);
  }

  public Resource getLocalResource(String name) {
    Resource r = getRebelResource(name);
    if (r == null) {
      // A registered URL is tried before any native source, so it shadows the loader's own copy.
      r = ResourceUtil.asResource((URL) registered.get(name));
    }
    // The null check in the condition ends the loop at the first source that has the resource.
    for (int i = 0; r == null && i < sources.length; i++) {
      r = sources[i].getLocalResource(name);
    }
    return r;
  }

  /**
   * With managed set, only the rebel sources are asked.
   */
  public Resource resolveClass(String className, String reloadableName, String resourceName, boolean managed) {
    // Unlike getLocalResource, registered URLs are not consulted for classes.
    Resource r = getRebelResource(resourceName);
    for (int i = 0; r == null && !managed && i < sources.length; i++) {
      // A class-resource wrapper is asked by the reloadable class name, and every other source by
      // the resource path.
      r = sources[i] instanceof ClassResourceSourceWrapper
          ? ((ClassResourceSourceWrapper) sources[i]).getClassResource(reloadableName)
          : sources[i].getLocalResource(resourceName);
    }
    return r;
  }

  public Resource[] getLocalResources(String name) {
    // Rebel results come first in the merged array. The result stays null only if no source
    // returns an array at all.
    Resource[] result = getRebelResources(name);
    for (int i = 0; i < sources.length; i++) {
      result = ResourceLookupUtil.merge(result, sources[i].getLocalResources(name));
    }
    return result;
  }

  public Resource[] getRebelResources(String name) {
    Resource[] result = null;
    for (int i = 0; i < rebelDirs.length; i++) {
      result = ResourceLookupUtil.merge(result, rebelDirs[i].getLocalResources(name));
    }
    // The filter is searched only when it is also a ResourceSource; otherwise it contributes
    // nothing.
    if (filter instanceof ResourceSource) {
      result = ResourceLookupUtil.merge(result, ((ResourceSource) filter).getLocalResources(name));
    }
    return result;
  }

  private Resource getRebelResource(String name) {
    // Directories are searched in path order, and the first match wins over later directories and
    // the filter.
    for (int i = 0; i < rebelDirs.length; i++) {
      Resource r = rebelDirs[i].getLocalResource(name);
      if (r != null) {
        return r;
      }
    }
    return filter instanceof ResourceSource ? ((ResourceSource) filter).getLocalResource(name) : null;
  }
}
