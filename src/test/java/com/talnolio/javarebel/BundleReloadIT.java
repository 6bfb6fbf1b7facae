/*
 * Checks that a child JVM running under the agent sees edits to a properties file and to a
 * ListResourceBundle class in a folder served by a URLClassLoader. The test first writes both with
 * value one and a timestamp a minute old, then waits for "one one one". It then rewrites them with
 * value two, stamped ten seconds later, and waits for "two two two". The child reads the file
 * directly and through two resource bundles, so all three paths must show the change.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BundleReloadIT {

  @TempDir Path dir;

  private void write(String name, String text, long time) throws Exception {
    File f = dir.resolve(name).toFile();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    // Times are set by hand, so the rewrite is seen as newer even within the file system's
    // timestamp resolution.
    f.setLastModified(time);
  }

  /** The properties file and the list bundle class of the application, with the given value. */
  private void writeApp(String value, long time) throws Exception {
    write("msgs.properties", "greeting=" + value + "\n", time);
    write("Labels.java", "public class Labels extends java.util.ListResourceBundle {\n"
        + "  protected Object[][] getContents() { return new Object[][] {{\"label\", \"" + value + "\"}}; }\n}\n", time);
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", dir.toString(),
        dir.resolve("Labels.java").toString()));
    // The compiled class gets the same time as its source, so version two's class is ten seconds
    // newer than version one's.
    dir.resolve("Labels.class").toFile().setLastModified(time);
  }

  /** Reads the child's lines until one starts with the expected values. */
  private static void await(BufferedReader out, String expected) throws Exception {
    // Returns at the first matching line and skips lines still showing the old value; if the
    // output ends first, the test fails.
    for (String line; (line = out.readLine()) != null;) {
      if (line.startsWith(expected)) return;
    }
    fail("no line " + expected);
  }

  @Test
  void changedPropertiesAndListBundleAreSeenThroughTheLoaderAndTheBundles() throws Exception {
    // A minute in the past, so t + 10000 still lies before now and no timestamp is in the future.
    long t = System.currentTimeMillis() - 60000;
    writeApp("one", t);
    String classes = Paths.get(BundleReloadIT.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-javaagent:" + System.getProperty("agent.jar"), "-Duser.home=" + dir,
        "--add-reads", "java.base=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
        "--add-opens", "java.base/java.lang.reflect=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
        "--add-reads", "java.management=ALL-UNNAMED",
        "-cp", classes, Main.class.getName(), dir.toString()).redirectErrorStream(true).start();
    try {
      BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
      await(out, "one one one");
      writeApp("two", t + 10000);
      await(out, "two two two");
    } finally {
      // Without this, the child would keep printing until its 30-second loop ends.
      p.destroy();
    }
  }

  /** Reads the resource through the loader and both bundles, then prints them, twice a second for 30 seconds. */
  public static class Main {
    public static void main(String[] args) throws Exception {
      ClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()});
      // 60 rounds of 500 ms stop the child after about 30 seconds, which also bounds how long
      // await can block.
      for (int i = 0; i < 60; i++) {
        Properties props = new Properties();
        // The file is read afresh through the loader each round, so new content shows on the next
        // pass once the loader serves it.
        InputStream in = loader.getResourceAsStream("msgs.properties");
        props.load(in);
        in.close();
        System.out.println(props.getProperty("greeting") + " "
            + ResourceBundle.getBundle("msgs", Locale.ROOT, loader).getString("greeting") + " "
            + ResourceBundle.getBundle("Labels", Locale.ROOT, loader).getString("label"));
        Thread.sleep(500);
      }
    }
  }
}
