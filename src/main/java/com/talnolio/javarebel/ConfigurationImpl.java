/*
 * Both lists are read once, when an instance is made; loaders match by exact class name, classes
 * by name prefix.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Configuration;

/**
 * Exclusions read from the settings rebel.exclude_classloaders (class names of loaders) and
 * rebel.exclude_classes (class name prefixes, e.g. "com.acme.,org.x.Y"); both comma-separated.
 */
public class ConfigurationImpl implements Configuration {
  private final String[] excludedLoaders = split(PropertyFlags.lookup("rebel.exclude_classloaders"));
  private final String[] excludedClasses = split(PropertyFlags.lookup("rebel.exclude_classes"));

  /**
   * Null, empty or blank input gives no entries; parts are trimmed, so "a, b" yields a and b,
   * while "a,,b" keeps an empty middle entry.
   */
  private static String[] split(String value) {
    if (value == null || value.trim().length() == 0) return new String[0];
    String[] parts = value.split(",");
    for (int i = 0; i < parts.length; i++) {
      parts[i] = parts[i].trim();
    }
    return parts;
  }

  /** The bootstrap loader (null) is always excluded. */
  public boolean isClassLoaderExcluded(ClassLoader cl) {
    if (cl == null) return true;
    // Only the loader's own class name is compared, so a subclass of an excluded loader class is
    // not excluded.
    String name = cl.getClass().getName();
    for (int i = 0; i < excludedLoaders.length; i++) {
      if (excludedLoaders[i].equals(name)) return true;
    }
    return false;
  }

  public boolean isManagedClassExcluded(ClassLoader cl, String className) {
    // Any class of an excluded loader is excluded, whatever its name.
    if (isClassLoaderExcluded(cl)) return true;
    for (int i = 0; i < excludedClasses.length; i++) {
      // Empty prefixes are skipped, because every name starts with the empty string and would
      // exclude all classes.
      if (excludedClasses[i].length() > 0 && className.startsWith(excludedClasses[i])) return true;
    }
    return false;
  }
}
