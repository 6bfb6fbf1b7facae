/*
 * Mounts virtual sources under path prefixes kept in two parallel lists, entry i of one belonging
 * to entry i of the other. Single-path lookups strip the leading slash and try sources in the
 * order they were added; the first whose prefix matches and which has the path wins. Directory
 * listings instead merge the children from every source, and resources without a backing file
 * yield no real path or `RebelSource`.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;

/**
 * Web resources of a servlet context, answered from virtual sources in order. Each source may be
 * mounted under a path prefix. Paths are servlet paths starting with "/".
 */
public class WebSource {
  /**
   * Normalized prefixes: empty for the root mount, otherwise without a leading slash and ending in
   * "/".
   */
  private final List prefixes = new ArrayList();
  private final List sources = new ArrayList();

  public WebSource(VirtualSource source) {
    add("", source);
  }

  WebSource() {
  }

  void add(String prefix, VirtualSource source) {
    // "/static/" and "static" both mount at "static/".
    String p = prefix.startsWith("/") ? prefix.substring(1) : prefix;
    // The empty prefix is left empty so that it matches every relative path.
    prefixes.add(p.length() == 0 || p.endsWith("/") ? p : p + "/");
    sources.add(source);
  }

  private VirtualResource find(String path) {
    String rel = path.startsWith("/") ? path.substring(1) : path;
    for (int i = 0; i < sources.size(); i++) {
      String prefix = (String) prefixes.get(i);
      // With prefix "static/", the path "/static/a.css" is asked of that source as "a.css", while
      // a root source is asked for the full relative path. "/static" alone does not start with
      // "static/", so it is not looked up there. A source without the path lets the loop go on to
      // the next one.
      if (rel.startsWith(prefix)) {
        VirtualResource r = ((VirtualSource) sources.get(i)).getResource(rel.substring(prefix.length()));
        if (r != null) {
          return r;
        }
      }
    }
    return null;
  }

  public RebelSource[] getSources() {
    List result = new ArrayList();
    for (int i = 0; i < sources.size(); i++) {
      // Only sources whose root resource is backed by a file become `RebelSource` entries; the
      // others are skipped.
      VirtualResource root = ((VirtualSource) sources.get(i)).getResource("");
      File file = root == null ? null : root.getFile();
      if (file != null) {
        result.add(new RebelSource(file, null));
      }
    }
    return (RebelSource[]) result.toArray(new RebelSource[result.size()]);
  }

  public URL getResource(String path) {
    VirtualResource r = find(path);
    return r == null ? null : r.toURL();
  }

  public InputStream getResourceAsStream(String path) {
    VirtualResource r = find(path);
    // A directory has no stream and answers null, as a missing path does.
    return r == null || r.isDirectory() ? null : r.getInputStream();
  }

  /**
   * The direct children of a directory path, directories ending in "/"; null when there are none.
   */
  public Set getResourcePaths(String path) {
    // "/" and "" both list the root, and "/WEB-INF" is treated as "/WEB-INF/".
    String dir = path.startsWith("/") ? path.substring(1) : path;
    if (dir.length() > 0 && !dir.endsWith("/")) {
      dir += "/";
    }
    Set result = new LinkedHashSet();
    for (int i = 0; i < sources.size(); i++) {
      String prefix = (String) prefixes.get(i);
      for (Iterator it = ((VirtualSource) sources.get(i)).getAllPaths().iterator(); it.hasNext();) {
        String p = prefix + it.next();
        // For dir "WEB-INF/" with paths "WEB-INF/", "WEB-INF/lib/", "WEB-INF/lib/a.jar" and
        // "WEB-INF/web.xml", the first is skipped by the length check. The next two cut at the
        // slash after "lib" into "WEB-INF/lib/", which the set keeps once, and the last has no
        // later slash and is kept whole. A source mounted at "static/" reports "" as "static/", so
        // the mount point shows up as a child when listing the root.
        if (p.length() > dir.length() && p.startsWith(dir)) {
          int slash = p.indexOf('/', dir.length());
          result.add("/" + (slash == -1 ? p : p.substring(0, slash + 1)));
        }
      }
    }
    // Returns null rather than an empty set when nothing lies below, which also covers files and
    // missing paths.
    return result.isEmpty() ? null : result;
  }

  public String getRealPath(String path) {
    VirtualResource r = find(path);
    File file = r == null ? null : r.getFile();
    // Only resources backed by a file have a real path; others give null.
    return file == null ? null : file.getPath();
  }

  public String toString() {
    // Names the sources through the list's own `toString`.
    return "WebSource" + sources;
  }
}
