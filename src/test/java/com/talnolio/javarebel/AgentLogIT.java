/*
 * Runs its own main in a child JVM under the agent twice, sharing one temporary user home. In the
 * first run -Drebel.log=true turns logging on; in the second, a jrebel.properties file written
 * into the agent's home does. After each run the test reads the log the agent wrote and checks for
 * the lines that way of enabling produces.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the agent with logging switched on, first by a system property, then by a properties file
 * in the agent's home, and reads the log the agent wrote there.
 */
class AgentLogIT {

  /**
   * Entry point of the child JVM; the printed line shows that the application itself ran under the
   * agent.
   */
  public static void main(String[] args) {
    System.out.println("main ran");
  }

  private static String run(Path userHome, String... options) throws Exception {
    List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-javaagent:" + System.getProperty("agent.jar"),
        "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.lang.reflect=ALL-UNNAMED",
        "--add-reads", "java.base=ALL-UNNAMED", "--add-reads", "java.management=ALL-UNNAMED",
        "-Duser.home=" + userHome));
    // Extra options go after the fixed ones and before the classpath and main class, so they act
    // as JVM options, not program arguments.
    cmd.addAll(Arrays.asList(options));
    // The path is relative to the working directory, so the test-classes folder must lie there.
    cmd.addAll(Arrays.asList("-cp", new File("target/test-classes").getAbsolutePath(), AgentLogIT.class.getName()));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(IoUtil.toByteArray(p.getInputStream()), "UTF-8");
    // A nonzero exit fails the test, and there is no timeout.
    assertEquals(0, p.waitFor(), out);
    assertTrue(out.contains("main ran"), out);
    return out;
  }

  @Test
  void logFileInTheAgentHomeHoldsTheStartupLines(@TempDir Path userHome) throws Exception {
    String title;
    try (JarFile jar = new JarFile(System.getProperty("agent.jar"))) {
      // The manifest title prefixes the agent's console line that the second run checks.
      title = jar.getManifest().getMainAttributes().getValue("Implementation-Title");
    }
    Path home = userHome.resolve(".reload-agent");
    Path log = home.resolve("reload-agent.log");

    run(userHome, "-Drebel.log=true");
    String text = new String(Files.readAllBytes(log), "UTF-8");
    assertTrue(text.startsWith("-------- HEADER --------"), text);
    // The first run has no properties file yet, so the agent reports that none was found.
    assertTrue(text.contains("[Core] INFO No jrebel.properties found from file system."), text);
    assertTrue(text.contains("[Reporting] INFO stats: {\"guid\":"), text);

    Path props = home.resolve("jrebel.properties");
    // The second run gets no -D option, so only this file can turn the log on.
    Files.write(props, "rebel.log=true\n".getBytes("ISO-8859-1"));
    String console = run(userHome);
    // The second run moves the first run's log aside and says so on the console.
    assertTrue(console.contains(title + ": Renaming old log file to: "), console);
    text = new String(Files.readAllBytes(log), "UTF-8");
    assertTrue(text.contains("Rebel properties loaded from " + props + ":"), text);
    assertTrue(text.contains("rebel.log=true"), text);
  }
}
