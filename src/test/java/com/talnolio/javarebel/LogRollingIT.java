package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogRollingIT {
  static final long LIMIT = 104857600L;

  @TempDir Path home;

  @Test
  void logRollsWhenPastItsLimit() throws Exception {
    String classes = Paths.get(LogRollingIT.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Drebel.log=true", "-Duser.home=" + home, "-cp", System.getProperty("agent.jar") + File.pathSeparator + classes,
        Main.class.getName()).inheritIO().start();
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, p.exitValue());

    File dir = home.toFile().listFiles()[0];
    String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    File log = null, rolled = null;
    for (File f : dir.listFiles()) {
      if (f.getName().endsWith("-" + date + ".log"))
        rolled = f;
      else if (f.getName().endsWith(".log"))
        log = f;
    }
    assertTrue(rolled.length() > LIMIT, rolled + " holds the old log");
    String fresh = new String(Files.readAllBytes(log.toPath()));
    assertTrue(fresh.startsWith("-------- HEADER --------") && fresh.contains("after the roll"), fresh);
  }

  public static class Main {
    public static void main(String[] args) throws Exception {
      File log = new File(RebelHome.getHomeDir(), NativeFlags.getJarBaseName() + ".log");
      LogRollingThread rolling = new LogRollingThread(log);
      try (RandomAccessFile f = new RandomAccessFile(log, "rw")) {
        f.setLength(LIMIT + 1);
      }
      rolling.start();
      // The writer carries out the roll when it writes the next line.
      for (int i = 0; i < 100 && log.length() > LIMIT; i++) {
        Thread.sleep(100);
        Logger2.getInstance("Test").info("after the roll");
      }
    }
  }
}
