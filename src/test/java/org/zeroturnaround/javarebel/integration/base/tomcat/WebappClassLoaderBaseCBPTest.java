/*
 * Tests that WebappClassLoaderBaseCBP patches a loader's start method so that starting it marks
 * the loader as a webapp class loader.
 */
package org.zeroturnaround.javarebel.integration.base.tomcat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.javarebel.WebappClassLoaderFlags;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

class WebappClassLoaderBaseCBPTest {

  public static class FakeWebappLoader extends ClassLoader {
    public void start() {}
    public void stop() {}
  }

  @Test
  void patchedStartRegistersTheLoaderAsWebappLoader() throws Exception {
    String name = FakeWebappLoader.class.getName();
    // Reads the unpatched bytes of the nested class from the test class path.
    byte[] bytes = Files.readAllBytes(Paths.get(getClass().getResource("/" + name.replace('.', '/') + ".class").toURI()));
    final byte[] patched = new WebappClassLoaderBaseCBP().process(getClass().getClassLoader(), name, bytes);
    ClassLoader definer = new ClassLoader(getClass().getClassLoader()) {
      protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
        // Only that one name is defined from the patched bytes. Every other name, including
        // ClassLoader, goes to the parent.
        return n.equals(name) ? defineClass(n, patched, 0, patched.length) : super.loadClass(n, resolve);
      }
    };
    Object loader = definer.loadClass(name).getDeclaredConstructor().newInstance();
    // Before start(), the loader must not be flagged, so the flag comes from the patched start and
    // not from construction.
    assertFalse(WebappClassLoaderFlags.isWebappClassLoader((ClassLoader) loader));
    loader.getClass().getMethod("start").invoke(loader);
    assertTrue(WebappClassLoaderFlags.isWebappClassLoader((ClassLoader) loader));
    // stop() is only called; the test checks nothing after it.
    loader.getClass().getMethod("stop").invoke(loader);
  }
}
