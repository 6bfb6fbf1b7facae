package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MulticastIT {
  @TempDir Path home;

  @Test
  void reportSentOnLoopbackIsReceived() throws Exception {
    File dir = ChildJvm.run(home, Main.class, "-Drebel.multicast.group=239.255.77.1", "-Drebel.multicast.interface=lo");
    String log = ChildJvm.log(dir);
    String guid = new String(Files.readAllBytes(new File(dir, "guid").toPath()), "UTF-8").trim();
    assertTrue(log.contains("[Multicast] INFO Received from /127.0.0.1: {\"guid\":\"" + guid), log);
    assertTrue(log.contains("\"uid\":\"UNKNOWN\""), log);
  }

  public static class Main {
    public static void main(String[] args) throws Exception {
      Logger2.getInstance("Test").info("starting");
      MulticastHub.start();
      ChildJvm.await("Received from");
    }
  }
}
