/*
 * Presents a servlet context's resources as a virtual source. It lists every path by walking
 * getResourcePaths recursively from the root. For each path it builds a resource that opens
 * streams, real files and timestamps through the context on demand. Each call into the context is
 * bracketed by ThreadGuard.enter and exit, and exit runs in a finally block so the guard is
 * released even when the context throws.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * A servlet context's own resources as a virtual source. The context is asked under ThreadGuard,
 * so it answers with its own resources, not with the agent's.
 */
public class ServletContextSource implements VirtualSource {
  private final RebelServletContext ctx;

  public ServletContextSource(RebelServletContext ctx) {
    this.ctx = ctx;
  }

  public Collection getAllPaths() {
    List paths = new ArrayList();
    // The empty string stands for the root directory itself.
    paths.add("");
    addPaths("/", paths);
    return paths;
  }

  private void addPaths(String dir, List paths) {
    Set children;
    ThreadGuard.enter();
    try {
      children = ctx.getResourcePaths(dir);
    } finally {
      ThreadGuard.exit();
    }
    // A directory with no listing ends the walk of that branch.
    if (children == null) {
      return;
    }
    for (Iterator it = children.iterator(); it.hasNext();) {
      String child = (String) it.next();
      // Strips the leading slash so paths are relative. For example, "/WEB-INF/web.xml" becomes
      // "WEB-INF/web.xml".
      paths.add(child.substring(1));
      // Directory entries end with a slash, and only they are walked further, so "/WEB-INF/"
      // recurses with that same string.
      if (child.endsWith("/")) {
        addPaths(child, paths);
      }
    }
  }

  public VirtualResource getResource(final String path) {
    final URL url;
    ThreadGuard.enter();
    try {
      // Relative paths get their leading slash back, as the context expects absolute ones.
      url = ctx.getResource("/" + path);
    } catch (MalformedURLException e) {
      // A malformed path is reported as absent rather than as an error.
      return null;
    } finally {
      ThreadGuard.exit();
    }
    if (url == null) {
      return null;
    }
    return new VirtualResource() {
      public boolean isDirectory() {
        // Judged from the path alone: the root, or any name ending in a slash.
        return path.length() == 0 || path.endsWith("/");
      }

      public long getSize() {
        // -1 means the size is not known in advance.
        return -1;
      }

      public long lastModified() {
        try {
          return url.openConnection().getLastModified();
        } catch (IOException e) {
          // A failure to open the connection gives 0 instead of an exception.
          return 0;
        }
      }

      public InputStream getInputStream() {
        ThreadGuard.enter();
        try {
          // Each call opens a new stream from the context, which the caller must close.
          return ctx.getResourceAsStream("/" + path);
        } finally {
          ThreadGuard.exit();
        }
      }

      public URL toURL() {
        return url;
      }

      public File getFile() {
        String realPath;
        ThreadGuard.enter();
        try {
          realPath = ctx.getRealPath("/" + path);
        } finally {
          ThreadGuard.exit();
        }
        // No real path means there is no file on disk to hand out, so null is returned.
        return realPath == null ? null : new File(realPath);
      }
    };
  }

  public String toString() {
    return "Servlet context " + ctx;
  }
}
