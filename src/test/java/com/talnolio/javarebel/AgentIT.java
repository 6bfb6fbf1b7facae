/*
 * Launches the test application once in a child JVM, with the agent and the module-opening flags.
 * Its console output and the agent log from a temporary user home are kept in static fields.
 * Separate tests then check them, each against something independent: a plain run without the
 * agent, or probes run directly in this JVM.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.javarebel.capability.MagicAccessorTest;
import com.talnolio.javarebel.capability.ModifierAccessChecker;
import com.talnolio.javarebel.it.AgentApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starts the application under the agent once, with the README's flags, and checks what it did. */
class AgentIT {
  static final String JAVA = System.getProperty("java.home") + "/bin/java";
  /**
   * The child's classpath is the code-source location of AgentApp, which may be a directory or a
   * jar.
   */
  static final String APP_CP = new File(AgentApp.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
  static String output;
  static String log;

  @BeforeAll
  static void startWithAgent() throws Exception {
    // A fresh home keeps the log free of earlier runs and of any properties file in the real home.
    File home = Files.createTempDirectory("agent-home").toFile();
    output = run(JAVA, "-javaagent:" + System.getProperty("agent.jar"), "--add-reads", "java.base=ALL-UNNAMED",
        "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.lang.reflect=ALL-UNNAMED",
        "--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-reads", "java.management=ALL-UNNAMED",
        "-Duser.home=" + home, "-Drebel.log=true", "-cp", APP_CP, AgentApp.class.getName(), "agent");
    // Read only after the child has ended, since run already waited for it.
    log = new String(Files.readAllBytes(new File(home, ".reload-agent/reload-agent.log").toPath()), StandardCharsets.UTF_8);
  }

  static String run(String... command) throws Exception {
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Output is read to its end before waiting, so the child cannot stall on a full pipe. Only a
    // finish within two minutes is asserted, not the exit code.
    String out = new String(IoUtil.toByteArray(p.getInputStream()), StandardCharsets.UTF_8);
    assertTrue(p.waitFor(120, TimeUnit.SECONDS));
    return out;
  }

  @Test
  void agentStartsAndTheApplicationRunsAsWithout() throws Exception {
    String plain = run(JAVA, "-cp", APP_CP, AgentApp.class.getName());
    assertEquals("app sum 42", plain.trim());
    // The agent run must contain the whole plain output, whatever else the agent prints around it.
    assertTrue(output.contains(plain), output);
    assertTrue(output.contains("premain_called true"), output);
    assertFalse(log.contains("Transforming failed") || log.contains("Failed to redefine"), log);
    assertTrue(log.contains("Reloading enabled: true"), log);
  }

  @Test
  void urlClassLoaderOfTheApplicationIsRegistered() {
    assertTrue(output.contains("registered true"), output);
  }

  /** Each probe's answer in the log matches doing the same directly on this JVM. */
  @Test
  void probeAnswersMatchTheJvm() {
    boolean direct = output.contains("redefined and retransformed");
    // Both logged flags must equal the single answer the child found by trying redefinition and
    // retransformation itself.
    assertTrue(log.contains("Class redefinition supported: " + direct + ", retransformation supported: " + direct), log);
    assertTrue(log.contains("[Core] INFO Can use magic accessor: " + MagicAccessorTest.isMagicAccessorUsable()), log);
    assertTrue(log.contains("[Core] INFO Should process modifiers: " + ModifierAccessChecker.isEnabled()), log);
  }
}
