/*
 * Checks that ConfigurationImpl takes its exclusion lists from system properties and from
 * properties added through PropertyLoader. Each test sets the keys before it builds a
 * ConfigurationImpl, and resets them in a finally block so the exclusions do not reach other
 * tests.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class ConfigurationImplTest {

  @Test
  void excludesLoadersByClassNameAndClassesByPrefix() {
    System.setProperty("rebel.exclude_classloaders", "java.net.URLClassLoader");
    System.setProperty("rebel.exclude_classes", "com.acme., org.x.Y");
    try {
      ConfigurationImpl c = new ConfigurationImpl();
      ClassLoader app = getClass().getClassLoader();
      // A loader whose class is exactly the listed name is excluded, and so is the null bootstrap
      // loader; the test's own application loader is not.
      assertTrue(c.isClassLoaderExcluded(new URLClassLoader(new URL[0])));
      assertTrue(c.isClassLoaderExcluded(null));
      assertFalse(c.isClassLoaderExcluded(app));
      // Class entries are comma-separated prefixes with the surrounding spaces dropped:
      // "com.acme." matches com.acme.Foo but not com.acmes.Foo, because the dot is part of the
      // prefix.
      assertTrue(c.isManagedClassExcluded(app, "com.acme.Foo"));
      assertTrue(c.isManagedClassExcluded(app, "org.x.Y"));
      assertFalse(c.isManagedClassExcluded(app, "com.acmes.Foo"));
    } finally {
      System.clearProperty("rebel.exclude_classloaders");
      System.clearProperty("rebel.exclude_classes");
    }
  }

  @Test
  void readsExclusionsFromTheSettingsFilesToo() {
    Properties p = new Properties();
    p.setProperty("rebel.exclude_classes", "com.filed.");
    PropertyLoader.addProperties(p, "test");
    try {
      assertTrue(new ConfigurationImpl().isManagedClassExcluded(getClass().getClassLoader(), "com.filed.A"));
    } finally {
      // Writing an empty value under the same source name "test" replaces the filed prefix.
      p.setProperty("rebel.exclude_classes", "");
      PropertyLoader.addProperties(p, "test");
    }
  }
}
