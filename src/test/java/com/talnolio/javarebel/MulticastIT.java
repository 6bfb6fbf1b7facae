package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MulticastIT {
  @TempDir Path home;

  @Test
  void reportSentOnLoopbackIsReceived() throws Exception {
    String classes = Paths.get(MulticastIT.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Drebel.log=true", "-Duser.home=" + home, "-Drebel.multicast.group=239.255.77.1", "-Drebel.multicast.interface=lo",
        "-cp", System.getProperty("agent.jar") + File.pathSeparator + classes, Main.class.getName()).inheritIO().start();
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, p.exitValue());
    File dir = home.toFile().listFiles()[0];
    String log = new String(Files.readAllBytes(new File(dir, dir.getName().substring(1) + ".log").toPath()));
    assertTrue(log.contains("[Multicast] INFO Received from /127.0.0.1: {\"guid\":\"" + Main.guid(dir)), log);
    assertTrue(log.contains("\"uid\":\"UNKNOWN\""), log);
  }

  public static class Main {
    static String guid(File dir) throws Exception {
      return new String(Files.readAllBytes(new File(dir, "guid").toPath()), "UTF-8").trim();
    }

    public static void main(String[] args) throws Exception {
      Logger2.getInstance("Test").info("starting");
      MulticastHub.start();
      File log = Logger2.getLogFile();
      for (int i = 0; i < 100 && !new String(Files.readAllBytes(log.toPath())).contains("Received from"); i++)
        Thread.sleep(100);
    }
  }
}
