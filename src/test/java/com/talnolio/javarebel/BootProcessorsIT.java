package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.talnolio.javarebel.app.ReflectionApp;
import org.junit.jupiter.api.Test;

/** The boot-time processors in a child JVM started with the agent jar. */
class BootProcessorsIT {

  /** java with the agent and the start flags of the README, also those for added constructors, running a class of the tests. */
  static Process start(Class<?> main, String... args) throws Exception {
    List<String> cmd = new ArrayList<>(Arrays.asList("-Drebel.enable_test_hacks=true",
        "-XX:+UnlockDiagnosticVMOptions", "-XX:-BytecodeVerificationRemote",
        "-cp", new File("target/test-classes").getAbsolutePath(), main.getName()));
    cmd.addAll(Arrays.asList(args));
    return ContainersIT.withAgent(cmd.toArray(new String[0])).start();
  }

  static String run(String... args) throws Exception {
    Process p = start(ReflectionApp.class, args);
    String out = new String(IoUtil.toByteArray(p.getInputStream()), StandardCharsets.UTF_8);
    assertEquals(0, p.waitFor(), out);
    return out;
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
