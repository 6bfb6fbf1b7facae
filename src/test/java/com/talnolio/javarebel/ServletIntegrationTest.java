/*
 * Exercises ServletIntegration through its factory with DeployedContext, a RebelServletContext
 * backed by a directory. The first test sets rebel.context_registry to false for its duration and
 * registers a context plus an additional web root. A file in the extra root replaces the deployed
 * one, a file only in the context is still served, a change to the extra root shows on the next
 * read, and nothing is replaced after unregistering. The second registers two contexts whose
 * liverebel.xml share one application id; ServletContextRegistry keeps the first bound to it until
 * both are unregistered.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegration;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;

class ServletIntegrationTest {

  @TempDir
  Path dir;

  /** A deployed web application as the container serves it. */
  static class DeployedContext implements RebelServletContext {
    final File root;

    DeployedContext(File root) {
      this.root = root;
    }

    /**
     * Builds the path whether or not the file exists.
     */
    public String getRealPath(String path) {
      return new File(root, path).getPath();
    }

    /**
     * Null for a missing file, a URL to it otherwise.
     */
    public URL getResource(String path) throws MalformedURLException {
      File f = new File(root, path);
      return f.exists() ? f.toURI().toURL() : null;
    }

    /**
     * Null for a missing file; the caller closes the stream.
     */
    public InputStream getResourceAsStream(String path) {
      try {
        return new FileInputStream(new File(root, path));
      } catch (FileNotFoundException e) {
        return null;
      }
    }

    /**
     * No directory listings.
     */
    public Set getResourcePaths(String path) {
      return null;
    }
  }

  /**
   * Reads the whole stream as UTF-8 and closes it even when reading fails.
   */
  private static String read(InputStream in) throws Exception {
    try {
      return new String(IoUtil.toByteArray(in), "UTF-8");
    } finally {
      in.close();
    }
  }

  @Test
  void withoutTheRegistryAdditionalRootsComeBeforeTheContextsOwnFiles() throws Exception {
    File deployed = dir.resolve("deployed").toFile();
    File root = dir.resolve("root").toFile();
    deployed.mkdirs();
    root.mkdirs();
    Files.write(new File(deployed, "page.html").toPath(), "deployed".getBytes("UTF-8"));
    Files.write(new File(deployed, "own.html").toPath(), "own".getBytes("UTF-8"));
    Files.write(new File(root, "page.html").toPath(), "v1".getBytes("UTF-8"));

    // Cleared in finally so the other test and later tests run with the default.
    System.setProperty("rebel.context_registry", "false");
    try {
      ServletIntegration servlet = ServletIntegrationFactory.getInstance();
      DeployedContext ctx = new DeployedContext(deployed);
      servlet.registerServletContext(ctx);
      // The extra root is given as a directory URL.
      servlet.registerAdditionalWebResources(ctx, root.toURI().toURL());

      // The extra root's copy wins over the deployed "deployed".
      assertEquals("v1", read(servlet.getResourceAsStream(ctx, "/page.html")));
      assertEquals("own", read(servlet.getResourceAsStream(ctx, "/own.html")));
      Files.write(new File(root, "page.html").toPath(), "v2".getBytes("UTF-8"));
      // The rewritten file is read again rather than kept from the first read.
      assertEquals("v2", read(servlet.getResourceAsStream(ctx, "/page.html")));
      servlet.unregisterServletContext(ctx);
      assertFalse(servlet.hasReplacedResources(ctx));
    } finally {
      System.clearProperty("rebel.context_registry");
    }
  }

  @Test
  void contextsOfOneApplicationIdStayRegisteredUntilTheLastGoes() throws Exception {
    ServletIntegration servlet = ServletIntegrationFactory.getInstance();
    DeployedContext[] ctx = new DeployedContext[2];
    // Each application directory gets a liverebel.xml with the id "shared".
    for (int i = 0; i < 2; i++) {
      File classes = dir.resolve("app" + i + "/WEB-INF/classes").toFile();
      classes.mkdirs();
      Files.write(new File(classes, "liverebel.xml").toPath(),
          "<application><id>shared</id><version>1</version></application>".getBytes("UTF-8"));
      ctx[i] = new DeployedContext(dir.resolve("app" + i).toFile());
      servlet.registerServletContext(ctx[i]);
    }
    // Removing the later registration leaves the id bound to the first context.
    servlet.unregisterServletContext(ctx[1]);
    assertSame(ctx[0], ServletContextRegistry.getServletContext("shared"));
    servlet.unregisterServletContext(ctx[0]);
    assertNull(ServletContextRegistry.getServletContext("shared"));
  }
}
