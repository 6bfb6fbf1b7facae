/*
 * Compiles the example Main and a Greeter whose call() always throws IllegalStateException, runs
 * them under the agent with logging on, and looks for the tracker's entry in the agent log. The
 * child must end within 60 seconds, but its exit status is not checked.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The README's example under the agent, with a Greeter that throws: the exception tracker takes the exception. */
class ExceptionTrackerIT {
  @TempDir Path dir;

  @Test
  void anExceptionThrownInTheExampleIsTracked() throws Exception {
    Path app = Files.createDirectories(dir.resolve("app"));
    Path classes = Files.createDirectories(dir.resolve("classes"));
    Path src = dir.resolve("Greeter.java");
    // This Greeter is written to the temporary directory instead of the example folder, so it
    // replaces the README's Greeter only for this test.
    Files.write(src, ("public class Greeter implements java.util.concurrent.Callable {\n"
        + "  public Object call() { throw new IllegalStateException(\"boom\"); }\n}\n").getBytes("UTF-8"));
    ReloadIT.compile(app, Paths.get("example", "Main.java"));
    ReloadIT.compile(classes, src);
    Process p = ContainersIT.withAgent("-Drebel.log=true", "-Duser.home=" + dir, "-cp", app.toString(), "Main", classes.toString())
        .inheritIO().start();
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    String log = ChildJvm.log(dir.resolve(".reload-agent").toFile());
    // The match stops at "@" and leaves what follows unchecked.
    assertTrue(log.contains("[Toolbar] INFO Adding new exception java.lang.IllegalStateException@"), log);
  }
}
