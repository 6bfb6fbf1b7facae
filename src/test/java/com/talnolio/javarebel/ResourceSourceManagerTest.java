/*
 * Builds a ResourceSourceManager over a loader whose only URL is an app directory, with a stub
 * runtime source that finds nothing of its own, and checks the lookup order. Classes and resources
 * come from the loader until rebel paths are applied. After that, the rebel directory's copy of a
 * resource wins and the manager reports itself active. It then drives InitState over the same
 * manager: a reset during initialization makes initialization begin again, and plugin
 * initialization may begin once that second round ends.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.Resource;

class ResourceSourceManagerTest {

  @TempDir Path dir;

  /**
   * Creates missing parent directories and returns the written file.
   */
  private File write(String name, String text) throws Exception {
    File f = dir.resolve(name).toFile();
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    return f;
  }

  @Test
  void rebelPathsComeBeforeTheLoadersOwnResources() throws Exception {
    // The content is not bytecode; only where the class file is found is checked.
    File appClass = write("app/B.class", "B");
    File appProps = write("app/a.properties", "app");
    File rebelProps = write("rebel/a.properties", "rebel");
    // A null parent keeps lookups to the app directory, away from the test classpath.
    final URLClassLoader loader = new URLClassLoader(new URL[] {dir.resolve("app").toUri().toURL()}, null);
    // Every lookup of this stub returns null, so results come only from the URLClassResourceSource
    // or the applied paths.
    LoaderResourceSource runtime = new LoaderResourceSource() {
      public String getName() { return "test"; }
      public ClassLoader getClassLoader() { return loader; }
      public URL getResourceUrl(String name) { return null; }
      public Enumeration getResourceUrls(String name) { return null; }
      public String getMappedResourceName(String name) { return name; }
      public void onChange() {}
      public void onDestroy() {}
      public Resource getLocalResource(String name) { return null; }
      public Resource[] getLocalResources(String name) { return null; }
    };
    ResourceSourceManager manager = new ResourceSourceManager(runtime, new URLClassResourceSource(loader));

    // The class is named as "B" and resolves to B.class in the app directory.
    assertEquals(appClass.toURI().toURL(), manager.findClassResource("B").toURL());
    assertEquals(appProps.toURI().toURL(), manager.getResourceUrl("a.properties"));
    // No rebel paths yet, so the manager is not active.
    assertFalse(manager.isActive());

    // Paths are given as URI strings of directories.
    manager.applyPaths(new String[] {rebelProps.getParentFile().toURI().toString()});
    assertTrue(manager.isActive());
    // The same name now resolves to the rebel copy instead of the loader's own.
    assertEquals(rebelProps.toURI().toURL(), manager.getResourceUrl("a.properties"));

    // A reset during initialization starts it over once; the next initialization completes.
    InitState state = new InitState(manager);
    // Trace: the first begin succeeds, the reset marks a rerun, so the end does not finish and a
    // second begin also succeeds; after its end, plugin initialization may start.
    assertTrue(state.tryBeginInit());
    state.markReinitIfNeeded();
    state.endInit();
    assertTrue(state.tryBeginInit());
    state.endInit();
    assertTrue(state.tryBeginPluginInit());
  }
}
