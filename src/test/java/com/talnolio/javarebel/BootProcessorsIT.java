package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import com.talnolio.javarebel.app.ReflectionApp;
import org.junit.jupiter.api.Test;

/** The boot-time processors in a child JVM started with the agent jar. */
class BootProcessorsIT {

  /** The agent starts only once its premain class is in the build. */
  static void assumeAgentStarts() throws Exception {
    try (JarFile jar = new JarFile(System.getProperty("agent.jar"))) {
      assumeTrue(jar.getEntry("com/talnolio/javarebel/java5/AgentInstall.class") != null, "no premain class in the agent jar");
    }
  }

  /** java with the agent and the start flags of the README, also those for added constructors, running a class of the tests. */
  static Process start(Class<?> main, String... args) throws Exception {
    List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-javaagent:" + System.getProperty("agent.jar"),
        "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.lang.reflect=ALL-UNNAMED",
        "--add-reads", "java.base=ALL-UNNAMED", "--add-reads", "java.management=ALL-UNNAMED",
        "--add-opens", "java.base/java.util=ALL-UNNAMED", "-XX:+AllowRedefinitionToAddDeleteMethods", "-Drebel.enable_test_hacks=true",
        "-XX:+UnlockDiagnosticVMOptions", "-XX:-BytecodeVerificationRemote",
        "-cp", new File("target/test-classes").getAbsolutePath(), main.getName()));
    cmd.addAll(Arrays.asList(args));
    return new ProcessBuilder(cmd).redirectErrorStream(true).start();
  }

  static String run(String... args) throws Exception {
    assumeAgentStarts();
    Process p = start(ReflectionApp.class, args);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = p.getInputStream().read(buf)) > 0;) {
      out.write(buf, 0, n);
    }
    assertEquals(0, p.waitFor(), out.toString("UTF-8"));
    return out.toString("UTF-8");
  }

  @Test
  void startupRedefinesTheBootClassesAndReflectionAnswersAsBefore() throws Exception {
    String out = run();
    assertFalse(out.contains("Failed to redefine") || out.contains("Transforming failed"), out);
    List<String> lines = Arrays.asList(out.split("\\R"));
    assertTrue(lines.contains("main class: " + ReflectionApp.class.getName()), out);
    for (String expected : ReflectionApp.reflection()) {
      assertTrue(lines.contains(expected), expected + " in\n" + out);
    }
  }

  @Test
  void stackTracesLeaveOutGeneratedFrames() throws Exception {
    String out = run("stack");
    assertTrue(out.contains("stack: <clinit> main | <clinit> main | <clinit> main"), out);
  }

  @Test
  void serverSocketsBindWithReuseAddressUnderTestHacks() throws Exception {
    String out = run("socket");
    assertTrue(out.contains("reuse: true"), out);
  }
}
