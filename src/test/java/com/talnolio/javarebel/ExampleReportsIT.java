/*
 * Runs the example Main under the agent with performance logging on and a multicast group on the
 * loopback interface. It polls the agent log until both the perf summary and a received multicast
 * message appear, then checks their content. The child is killed forcibly once polling ends,
 * whatever the outcome.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The README's example under the agent with the perf report on and a multicast group on loopback. */
class ExampleReportsIT {
  @TempDir Path dir;

  @Test
  void perfReportAndTheMulticastReportSentOnLoopbackReachTheLog() throws Exception {
    Path app = Files.createDirectories(dir.resolve("app"));
    Path classes = Files.createDirectories(dir.resolve("classes"));
    ReloadIT.compile(app, Paths.get("example", "Main.java"));
    ReloadIT.compile(classes, Paths.get("example", "Greeter.java"));
    // Main runs from the app folder, and Greeter is compiled into a separate folder that is passed
    // to Main as its argument.
    Process p = ContainersIT.withAgent("-Drebel.log=true", "-Duser.home=" + dir, "-Drebel.log.perf=true",
        "-Drebel.multicast.group=239.255.77.1", "-Drebel.multicast.interface=lo",
        "-cp", app.toString(), "Main", classes.toString()).inheritIO().start();
    File home = dir.resolve(".reload-agent").toFile();
    String log = "";
    try {
      // Polls every 100 ms for at most 300 rounds, about 30 seconds, and reads the log only once
      // the file exists.
      for (int i = 0; i < 300 && !(log.contains("Classes loaded:") && log.contains("Received from")); i++) {
        Thread.sleep(100);
        log = new File(home, "reload-agent.log").exists() ? ChildJvm.log(home) : "";
      }
    } finally {
      p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
    }
    // The perf report must list processReloadableClass with transformProxyClass nested under it,
    // and must count at least one loaded reloadable class.
    assertTrue(log.matches("(?s).*\\[Core-Perf\\] INFO =+  Methods  =+.*\\+--processReloadableClass.*"
        + "\\|  \\+--transformProxyClass.*Classes loaded: reloadable [1-9].*"), log);
    // The received message must carry the guid from the guid file in the agent's home, and the uid
    // UNKNOWN.
    String guid = new String(Files.readAllBytes(new File(home, "guid").toPath()), "UTF-8").trim();
    assertTrue(log.contains("[Multicast] INFO Received from /127.0.0.1: {\"guid\":\"" + guid), log);
    assertTrue(log.contains("\"uid\":\"UNKNOWN\""), log);
  }
}
