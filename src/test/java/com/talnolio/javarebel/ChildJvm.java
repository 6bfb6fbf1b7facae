package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class of the tests in a JVM of its own, started with the agent, the agent's log on
 * and the given home; answers the agent's home directory.
 */
class ChildJvm {
  static File run(Path home, Class main, String... props) throws Exception {
    String classes = Paths.get(ChildJvm.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-javaagent:" + System.getProperty("agent.jar"), "-Drebel.log=true", "-Duser.home=" + home));
    cmd.addAll(ReloadIT.START_FLAGS);
    cmd.addAll(Arrays.asList(props));
    cmd.addAll(Arrays.asList("-cp", classes, main.getName()));
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, p.exitValue());
    return new File(home.toFile(), ".reload-agent");
  }

  static String log(File dir) throws Exception {
    return new String(Files.readAllBytes(new File(dir, dir.getName().substring(1) + ".log").toPath()));
  }
}
