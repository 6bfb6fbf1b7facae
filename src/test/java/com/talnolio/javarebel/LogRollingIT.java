package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogRollingIT {
  static final long LIMIT = 104857600L;

  @TempDir Path home;

  @Test
  void logRollsWhenPastItsLimit() throws Exception {
    File dir = ChildJvm.run(home, Main.class);
    String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    // The log as it was before is rolled first, as "<date>.log".
    String prefix = dir.getName().substring(1) + "-" + date;
    File[] rolled = dir.listFiles((d, name) -> name.startsWith(prefix) && new File(d, name).length() > LIMIT);
    assertTrue(rolled.length == 1, prefix + "*.log holds the old log");
    String fresh = ChildJvm.log(dir);
    assertTrue(fresh.startsWith("-------- HEADER --------") && fresh.contains("after the roll"), fresh);
  }

  public static class Main {
    public static void main(String[] args) throws Exception {
      // The log's own rolling thread first makes its check at start, then sleeps for 30 minutes.
      AgentLog.getInstance("Test").info("before the roll");
      for (Thread t : Thread.getAllStackTraces().keySet())
        while (t.getName().endsWith("-log-rolling") && t.getState() != Thread.State.TIMED_WAITING)
          Thread.sleep(10);
      File log = new File(RebelHome.getHomeDir(), NativeFlags.getJarBaseName() + ".log");
      // A log in a folder not made yet, and one without a folder part, get a rolling thread too.
      new LogRollingThread(new File(RebelHome.getHomeDir(), "new/x.log"));
      new LogRollingThread(new File("x.log"));
      LogRollingThread rolling = new LogRollingThread(log);
      try (RandomAccessFile f = new RandomAccessFile(log, "rw")) {
        f.setLength(LIMIT + 1);
      }
      rolling.start();
      // The writer carries out the roll when it writes the next line.
      for (int i = 0; i < 100 && log.length() > LIMIT; i++) {
        Thread.sleep(100);
        AgentLog.getInstance("Test").info("after the roll");
      }
      // The manager tracks the rolled file and the one being written (and the log rolled first).
      for (int i = 0; i < 100 && LogFileManager.getInstance().getLogFiles().size() < 2; i++)
        Thread.sleep(100);
      System.exit(LogFileManager.getInstance().getLogFiles().size() >= 2 ? 0 : 3);
    }
  }
}
