package com.talnolio.javarebel;

import java.io.File;
import java.io.FileFilter;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * File helpers for unpacked archives; those given an AccessControlContext run with its permissions.
 */
public class FileUtil
{
  public static final FileFilter libFilter = new FileFilter() {
    public boolean accept(File f) {
      return f.isFile() && f.getName().toLowerCase().endsWith(".jar");
    }
  };

  private static Object privileged(PrivilegedAction action, AccessControlContext acc)
  {
    return acc == null ? action.run() : AccessController.doPrivileged(action, acc);
  }

  /** True when the directory exists. */
  public static boolean isReady(final File dir, AccessControlContext acc)
  {
    return ((Boolean) privileged(new PrivilegedAction() {
      public Object run() {
        return Boolean.valueOf(dir.isDirectory());
      }
    }, acc)).booleanValue();
  }

  public static long lastModifiedOf(final File f, AccessControlContext acc)
  {
    return ((Long) privileged(new PrivilegedAction() {
      public Object run() {
        return Long.valueOf(f.lastModified());
      }
    }, acc)).longValue();
  }

  public static void setLastModified(final File f, final long time, AccessControlContext acc)
  {
    privileged(new PrivilegedAction() {
      public Object run() {
        return Boolean.valueOf(f.setLastModified(time));
      }
    }, acc);
  }

  /** The files under root, by '/'-separated relative path, each with its last-modified time. */
  public static Map readUnpackedEntries(File root)
  {
    Map entries = new HashMap();
    readEntries(root, "", entries);
    return entries;
  }

  private static void readEntries(File dir, String prefix, Map entries)
  {
    File[] files = dir.listFiles();
    if (files == null)
      return;
    for (int i = 0; i < files.length; i++) {
      String name = prefix + files[i].getName();
      if (files[i].isDirectory())
        readEntries(files[i], name + "/", entries);
      else
        entries.put(name, Long.valueOf(files[i].lastModified()));
    }
  }

  /** Deletes the files under root named in oldNames but not in newNames. */
  public static void removeStale(File root, Set oldNames, Set newNames)
  {
    for (Iterator i = oldNames.iterator(); i.hasNext();) {
      Object name = i.next();
      if (!newNames.contains(name))
        new File(root, name.toString()).delete();
    }
  }

  /** Deletes a file or a directory with its contents; true when it is gone. */
  public static boolean delete(File f)
  {
    File[] children = f.listFiles();
    if (children != null) {
      for (int i = 0; i < children.length; i++)
        delete(children[i]);
    }
    return f.delete() || !f.exists();
  }
}
