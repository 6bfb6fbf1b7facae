package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class of the tests in a JVM of its own, started with the agent, the agent's log on
 * and the given home; answers the agent's home directory.
 */
class ChildJvm {
  static File run(Path home, Class main) throws Exception {
    String classes = Paths.get(ChildJvm.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    Process p = ContainersIT.withAgent("-Drebel.log=true", "-Duser.home=" + home, "-cp", classes, main.getName()).inheritIO().start();
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, p.exitValue());
    return new File(home.toFile(), ".reload-agent");
  }

  static String log(File dir) throws Exception {
    return new String(Files.readAllBytes(new File(dir, dir.getName().substring(1) + ".log").toPath()));
  }
}
