/*
 * Compiles SdkMain, Greeter and a Plugin declared as a service from strings. It starts SdkMain in
 * a child JVM with the flags shared with ReloadIT and SdkMain$Loader as the agent argument,
 * writing all output to a file. It waits for Greeter's "Hello", recompiles Greeter to answer "Hi"
 * with a modification time 2 s ahead, and waits for "Hi". It then checks the file for the reload
 * event of type 1, exactly one "loaded Greeter" line and exactly one "preinit" line.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SDK as an application uses it: the agent argument names a class loader (no URLClassLoader,
 * registered by nothing else) whose own findClass finds nothing, so Greeter loads only through the
 * processor the agent registers for it; the plugin its folder declares runs once; class event
 * listeners added through ReloaderFactory hear Greeter's one load and its reload.
 */
class SdkIntegrationIT {

  /**
   * Loader's findClass always throws, while findResource serves files from the given directory.
   * main adds a reload listener and a load listener that print what they hear, loads Greeter
   * through Loader, and prints its answer every 300 ms without end, so the test must stop the
   * child.
   */
  static final String MAIN = "import java.io.File;\n"
    + "import java.net.*;\n"
    + "import java.util.*;\n"
    + "import java.util.concurrent.Callable;\n"
    + "import org.zeroturnaround.javarebel.*;\n"
    + "public class SdkMain {\n"
    + "  public static class Loader extends ClassLoader {\n"
    + "    final File dir;\n"
    + "    public Loader(File dir) { this.dir = dir; }\n"
    + "    protected Class findClass(String name) throws ClassNotFoundException { throw new ClassNotFoundException(name); }\n"
    + "    protected URL findResource(String name) {\n"
    + "      try { return new File(dir, name).exists() ? new File(dir, name).toURI().toURL() : null; } catch (Exception e) { return null; }\n"
    + "    }\n"
    + "    protected Enumeration findResources(String name) {\n"
    + "      URL u = findResource(name);\n"
    + "      return Collections.enumeration(u == null ? Collections.emptyList() : Collections.singletonList(u));\n"
    + "    }\n"
    + "  }\n"
    + "  public static void main(String[] args) throws Exception {\n"
    + "    ReloaderFactory.getInstance().addClassReloadListener(new ClassEventListener() {\n"
    + "      public void onClassEvent(int type, Class c) { System.out.println(\"event \" + type + \" \" + c.getName()); }\n"
    + "      public int priority() { return 0; }\n"
    + "    });\n"
    + "    ReloaderFactory.getInstance().addClassLoadListener(new ClassEventListener() {\n"
    + "      public void onClassEvent(int type, Class c) { System.out.println(\"loaded \" + c.getName()); }\n"
    + "      public int priority() { return 0; }\n"
    + "    });\n"
    + "    Callable greeter = (Callable) new Loader(new File(args[0])).loadClass(\"Greeter\").getDeclaredConstructor().newInstance();\n"
    + "    while (true) {\n"
    + "      System.out.println(greeter.call());\n"
    + "      Thread.sleep(300);\n"
    + "    }\n"
    + "  }\n"
    + "}\n";

  /**
   * The %s is filled by String.format with the greeting the class returns.
   */
  static final String GREETER = "public class Greeter implements java.util.concurrent.Callable {\n"
    + "  public Object call() { return \"%s\"; }\n"
    + "}\n";

  /**
   * Prints once per preinit call, so the number of "preinit" lines counts how often the plugin was
   * initialized.
   */
  static final String PLUGIN = "public class Plugin implements org.zeroturnaround.javarebel.integration.IntegrationPlugin {\n"
    + "  public void preinit() { System.out.println(\"preinit\"); }\n"
    + "}\n";

  @TempDir
  Path dir;

  @Test
  void agentArgumentProcessorLoadsTheClassAndListenerHearsItsReload() throws Exception {
    Path app = Files.createDirectories(dir.resolve("app"));
    Path classes = Files.createDirectories(dir.resolve("classes"));
    // Compile puts each source in dir/src, the parent of the output directory, and passes the
    // agent jar as classpath.
    compile(app, "SdkMain", MAIN);
    compile(classes, "Greeter", String.format(GREETER, "Hello"));
    compile(classes, "Plugin", PLUGIN);
    Path services = Files.createDirectories(classes.resolve("META-INF/services"));
    // A service file named after the IntegrationPlugin interface lists Plugin, in the classes
    // directory the Loader serves.
    Files.write(services.resolve("org.zeroturnaround.javarebel.integration.IntegrationPlugin"), "Plugin\n".getBytes(StandardCharsets.UTF_8));
    // The agent.jar system property gives the agent; the text after "=" names the loader class.
    List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-javaagent:" + System.getProperty("agent.jar") + "=SdkMain$Loader"));
    cmd.addAll(ReloadIT.START_FLAGS);
    // The classes directory becomes args[0], the directory Loader reads from.
    cmd.addAll(Arrays.asList("-cp", app.toString(), "SdkMain", classes.toString()));
    Path out = dir.resolve("out.txt");
    // Output goes to a file, stderr merged, so the test rereads it instead of draining a stream.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
    try {
      // The message attached to each check is the whole output so far.
      assertTrue(await(out, "Hello"), read(out));
      compile(classes, "Greeter", String.format(GREETER, "Hi"));
      // The class file's time is set 2 s in the future so the new class reads as newer than the
      // loaded one.
      classes.resolve("Greeter.class").toFile().setLastModified(System.currentTimeMillis() + 2000);
      assertTrue(await(out, "Hi"), read(out));
      assertTrue(read(out).contains("event 1 Greeter"), read(out));
      // The reload must not be reported as a second load.
      assertEquals(1, lines(out, "loaded Greeter"), read(out));
      assertEquals(1, lines(out, "preinit"), read(out));
    } finally {
      // Waits up to 10 s for the killed child to exit before JUnit removes the temporary
      // directory.
      p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
    }
  }

  private static String read(Path out) throws Exception {
    return new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
  }

  private static long lines(Path out, String line) throws Exception {
    // Counts lines equal to the text in full.
    return Arrays.stream(read(out).split("\n")).filter(line::equals).count();
  }

  /** Waits up to 30 s for the output to hold the line. */
  private static boolean await(Path out, String line) throws Exception {
    // Up to 300 rounds of 100 ms, 30 s in all; appending "\n" requires the text to end a line,
    // though not to start one.
    for (int i = 0; i < 300 && !read(out).contains(line + "\n"); i++) {
      Thread.sleep(100);
    }
    return read(out).contains(line + "\n");
  }

  private static void compile(Path outDir, String name, String source) throws Exception {
    // Both output directories share dir as parent, so all sources go to dir/src, each overwriting
    // the earlier file of the same name.
    Path src = Files.createDirectories(outDir.getParent().resolve("src")).resolve(name + ".java");
    Files.write(src, source.getBytes(StandardCharsets.UTF_8));
    // The agent jar provides the SDK types that SdkMain and Plugin use.
    int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-nowarn",
        "-cp", System.getProperty("agent.jar"), "-d", outDir.toString(), src.toString());
    assertEquals(0, rc, "javac " + name);
  }
}
