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
 * The SDK as an application uses it: the agent argument names a class loader whose own findClass
 * finds nothing, so Greeter loads only through the processor the agent registers for it; a class
 * event listener added through ReloaderFactory then hears Greeter's reload.
 */
class SdkIntegrationIT {

  static final String MAIN = "import java.io.File;\n"
    + "import java.net.*;\n"
    + "import java.util.concurrent.Callable;\n"
    + "import org.zeroturnaround.javarebel.*;\n"
    + "public class SdkMain {\n"
    + "  public static class Loader extends URLClassLoader {\n"
    + "    public Loader(URL[] urls) { super(urls); }\n"
    + "    protected Class findClass(String name) throws ClassNotFoundException { throw new ClassNotFoundException(name); }\n"
    + "  }\n"
    + "  public static void main(String[] args) throws Exception {\n"
    + "    ReloaderFactory.getInstance().addClassReloadListener(new ClassEventListener() {\n"
    + "      public void onClassEvent(int type, Class c) { System.out.println(\"event \" + type + \" \" + c.getName()); }\n"
    + "      public int priority() { return 0; }\n"
    + "    });\n"
    + "    Callable greeter = (Callable) new Loader(new URL[] {new File(args[0]).toURI().toURL()}).loadClass(\"Greeter\").getDeclaredConstructor().newInstance();\n"
    + "    while (true) {\n"
    + "      System.out.println(greeter.call());\n"
    + "      Thread.sleep(300);\n"
    + "    }\n"
    + "  }\n"
    + "}\n";

  static final String GREETER = "public class Greeter implements java.util.concurrent.Callable {\n"
    + "  public Object call() { return \"%s\"; }\n"
    + "}\n";

  @TempDir
  Path dir;

  @Test
  void agentArgumentProcessorLoadsTheClassAndListenerHearsItsReload() throws Exception {
    Path app = Files.createDirectories(dir.resolve("app"));
    Path classes = Files.createDirectories(dir.resolve("classes"));
    compile(app, "SdkMain", MAIN);
    compile(classes, "Greeter", String.format(GREETER, "Hello"));
    List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-javaagent:" + System.getProperty("agent.jar") + "=SdkMain$Loader"));
    cmd.addAll(ReloadIT.START_FLAGS);
    cmd.addAll(Arrays.asList("-cp", app.toString(), "SdkMain", classes.toString()));
    Path out = dir.resolve("out.txt");
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
    try {
      assertTrue(await(out, "Hello"), read(out));
      compile(classes, "Greeter", String.format(GREETER, "Hi"));
      classes.resolve("Greeter.class").toFile().setLastModified(System.currentTimeMillis() + 2000);
      assertTrue(await(out, "Hi"), read(out));
      assertTrue(read(out).contains("event 1 Greeter"), read(out));
    } finally {
      p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
    }
  }

  private static String read(Path out) throws Exception {
    return new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
  }

  /** Waits up to 30 s for the output to hold the line. */
  private static boolean await(Path out, String line) throws Exception {
    for (int i = 0; i < 300 && !read(out).contains(line + "\n"); i++) {
      Thread.sleep(100);
    }
    return read(out).contains(line + "\n");
  }

  private static void compile(Path outDir, String name, String source) throws Exception {
    Path src = Files.createDirectories(outDir.getParent().resolve("src")).resolve(name + ".java");
    Files.write(src, source.getBytes(StandardCharsets.UTF_8));
    int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-nowarn",
        "-cp", System.getProperty("agent.jar"), "-d", outDir.toString(), src.toString());
    assertEquals(0, rc, "javac " + name);
  }
}
