/*
 * Serves the files under a root directory as virtual resources. `getAllPaths` walks the tree depth
 * first into root-relative paths. `getResource` wraps an existing path in a resource that asks the
 * file system on every call, so size, time and content follow later changes on disk.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.LiveWarSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An exploded web application directory.
 */
public class WarDirSource implements LiveWarSource, VirtualSource {
  private final File root;

  public WarDirSource(File root) {
    this.root = root;
  }

  public Collection getAllPaths() {
    List paths = new ArrayList();
    // The root adds "" itself, so an empty directory yields just [""].
    addPaths(root, "", paths);
    return paths;
  }

  private static void addPaths(File dir, String path, List paths) {
    paths.add(path);
    File[] files = dir.listFiles();
    // `listFiles` gives null for an unreadable directory, which then contributes only its own
    // path; the order of children is whatever `listFiles` returns.
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].isDirectory()) {
        // Directories get a trailing slash; for example, root/WEB-INF/web.xml lists "WEB-INF/" and
        // then "WEB-INF/web.xml".
        addPaths(files[i], path + files[i].getName() + "/", paths);
      } else {
        paths.add(path + files[i].getName());
      }
    }
  }

  public VirtualResource getResource(String path) {
    final File file = new File(root, path);
    // Existence is checked only here; the returned resource keeps the `File` even if it is deleted
    // later.
    if (!file.exists()) {
      return null;
    }
    return new VirtualResource() {
      public boolean isDirectory() {
        return file.isDirectory();
      }

      public long getSize() {
        return file.length();
      }

      public long lastModified() {
        return file.lastModified();
      }

      public InputStream getInputStream() {
        try {
          return new FileInputStream(file);
        } catch (FileNotFoundException e) {
          // A file removed after lookup, or a directory, surfaces as an unchecked
          // `IllegalStateException` carrying the cause's text.
          throw new IllegalStateException(e.toString());
        }
      }

      public URL toURL() {
        return StreamUtil.toUrl(file);
      }

      public File getFile() {
        return file;
      }
    };
  }

  public String toString() {
    return "WAR directory [" + root + "]";
  }
}
