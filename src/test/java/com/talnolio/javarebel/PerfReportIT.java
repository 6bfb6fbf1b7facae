package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PerfReportIT {
  @TempDir Path home;

  @Test
  void perfReportGoesToTheLog() throws Exception {
    String log = ChildJvm.log(ChildJvm.run(home, Main.class, "-Drebel.log.perf=true"));
    assertTrue(log.matches("(?s).*\\[Core-Perf\\] INFO =+  Methods  =+.*\\+--outer.*\\|  \\+--inner.*Classes loaded: reloadable .*"), log);
  }

  public static class Main {
    public static void main(String[] args) throws Exception {
      PerfTimer outer = PerfTimer.start("outer");
      PerfTimer.start("inner").stop();
      outer.stop();
      ChildJvm.await("Methods (flat)");
    }
  }
}
