/*
 * Each test launches a child JVM with the agent through ContainersIT.withAgent and reads what it
 * printed. start adds the test-hacks property and the verifier flags, and run uses it for
 * ReflectionApp with mode arguments, requiring exit code 0. The tests cover four cases: startup
 * redefinition checked against ReflectionApp's expected reflection lines, a launch with -jar,
 * stack traces across a class reloaded from a second folder, and server socket options.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.tools.ToolProvider;

import com.talnolio.javarebel.app.ReflectionApp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The boot-time processors in a child JVM started with the agent jar. */
class BootProcessorsIT {
  @TempDir
  Path dir;

  /** java with the agent and the start flags of the README, also those for added constructors, running a class of the tests. */
  static Process start(Class<?> main, String... args) throws Exception {
    // The verifier flags let classes with added constructors load, and the test-hacks property
    // enables the socket behaviour checked below.
    List<String> cmd = new ArrayList<>(Arrays.asList("-Drebel.enable_test_hacks=true",
        "-XX:+UnlockDiagnosticVMOptions", "-XX:-BytecodeVerificationRemote",
        "-cp", new File("target/test-classes").getAbsolutePath(), main.getName()));
    cmd.addAll(Arrays.asList(args));
    return ContainersIT.withAgent(cmd.toArray(new String[0])).start();
  }

  static String run(String... args) throws Exception {
    Process p = start(ReflectionApp.class, args);
    // The whole output is read before waitFor, so a full pipe cannot stall the child.
    String out = new String(IoUtil.toByteArray(p.getInputStream()), StandardCharsets.UTF_8);
    assertEquals(0, p.waitFor(), out);
    return out;
  }

  @Test
  void startupRedefinesTheBootClassesAndReflectionAnswersAsBefore() throws Exception {
    String out = run();
    assertFalse(out.contains("Failed to redefine") || out.contains("Transforming failed"), out);
    // The output is split on any line break, so the check works whatever separator the platform
    // uses.
    List<String> lines = Arrays.asList(out.split("\\R"));
    assertTrue(lines.contains("main class: " + ReflectionApp.class.getName()), out);
    // ReflectionApp.reflection(), computed in this JVM without the agent, gives the lines the
    // child must also print.
    for (String expected : ReflectionApp.reflection()) {
      assertTrue(lines.contains(expected), expected + " in\n" + out);
    }
  }

  @Test
  void jarLaunchRecordsTheMainClassAndRunsTheAfterMainCallbackOnce() throws Exception {
    String jar = dir.resolve("app.jar").toString();
    // The cfe options write a jar whose manifest names ReflectionApp as Main-Class, holding only
    // that one class file.
    assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/jar").getPath(), "cfe", jar,
        ReflectionApp.class.getName(), "-C", "target/test-classes", "com/talnolio/javarebel/app/ReflectionApp.class")
        .inheritIO().start().waitFor());
    Process p = ContainersIT.withAgent("-jar", jar).start();
    String out = new String(IoUtil.toByteArray(p.getInputStream()), StandardCharsets.UTF_8);
    assertEquals(0, p.waitFor(), out);
    List<String> lines = Arrays.asList(out.split("\\R"));
    // "after main" must appear exactly once: indexOf and lastIndexOf agree only for a single
    // occurrence.
    assertTrue(lines.contains("main class: " + ReflectionApp.class.getName())
        && lines.indexOf("after main") >= 0 && lines.indexOf("after main") == lines.lastIndexOf("after main"), out);
  }

  @Test
  void stackTracesOfAReloadedClassShowEachFrameOnce() throws Exception {
    // Version one's inner() returns null; version two's returns the stack, so call() shows frames
    // only after the swap.
    compile("one", "return null;");
    compile("two", "return com.talnolio.javarebel.app.ReflectionApp.stack();");
    String out = run("stack", dir.resolve("one").toString(), dir.resolve("two/Boom.class").toString());
    assertTrue(out.contains("clinit: <clinit>:2 | <clinit>:2 | <clinit>:2\n"), out);
    assertTrue(out.contains("call: inner:4 call:3 | inner:4 call:3 | inner:4 call:3\n"), out);
  }

  /** Class Boom into the folder: its static initializer prints its stack, call() answers what inner() returns. */
  private void compile(String folder, String inner) throws Exception {
    Path src = Files.createDirectories(dir.resolve("src-" + folder)).resolve("Boom.java");
    // Each member sits on its own line, so both versions give the same fixed line numbers in their
    // frames.
    Files.write(src, ("public class Boom implements java.util.concurrent.Callable {\n"
        + "  static { try { System.out.println(\"clinit: \" + com.talnolio.javarebel.app.ReflectionApp.stack()); }"
        + " catch (Exception e) { throw new Error(e); } }\n"
        + "  public Object call() throws Exception { return inner(); }\n"
        + "  String inner() throws Exception { " + inner + " }\n"
        + "}\n").getBytes(StandardCharsets.UTF_8));
    // --release 8 produces Java 8 class files, and test-classes is on the classpath so
    // ReflectionApp.stack resolves.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-cp",
        new File("target/test-classes").getAbsolutePath(), "-d", dir.resolve(folder).toString(), src.toString()));
  }

  @Test
  void serverSocketsBindWithReuseAddressUnderTestHacks() throws Exception {
    String out = run("socket");
    assertTrue(out.contains("reuse: true"), out);
  }
}
