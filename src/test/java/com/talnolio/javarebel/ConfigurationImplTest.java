package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import org.junit.jupiter.api.Test;

class ConfigurationImplTest {

  @Test
  void excludesLoadersByClassNameAndClassesByPrefix() {
    System.setProperty("rebel.exclude_classloaders", "java.net.URLClassLoader");
    System.setProperty("rebel.exclude_classes", "com.acme., org.x.Y");
    try {
      ConfigurationImpl c = new ConfigurationImpl();
      ClassLoader app = getClass().getClassLoader();
      assertTrue(c.isClassLoaderExcluded(new URLClassLoader(new URL[0])));
      assertTrue(c.isClassLoaderExcluded(null));
      assertFalse(c.isClassLoaderExcluded(app));
      assertTrue(c.isManagedClassExcluded(app, "com.acme.Foo"));
      assertTrue(c.isManagedClassExcluded(app, "org.x.Y"));
      assertFalse(c.isManagedClassExcluded(app, "com.acmes.Foo"));
    } finally {
      System.clearProperty("rebel.exclude_classloaders");
      System.clearProperty("rebel.exclude_classes");
    }
  }
}
