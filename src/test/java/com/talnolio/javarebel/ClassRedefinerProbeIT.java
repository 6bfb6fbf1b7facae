package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.javarebel.capability.MagicAccessorTest;
import com.talnolio.javarebel.capability.ModifierAccessChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.InstrumentationHolder;

/**
 * The agent started on this JVM logs each probe's answer; the redefinition probe's answer matches
 * redefining and retransforming a class directly through the agent's Instrumentation.
 */
class ClassRedefinerProbeIT {
  @TempDir Path home;

  @Test
  void probeAnswersInTheLogMatchThisJvm() throws Exception {
    Process p = ContainersIT.withAgent("-Drebel.log=true", "-Duser.home=" + home,
        "-cp", new File("target/test-classes").getAbsolutePath(), Main.class.getName()).start();
    String direct;
    try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
      direct = out.lines().filter(l -> l.startsWith("direct ")).findFirst().orElse("none");
    }
    assertEquals(0, p.waitFor());
    String log = new String(Files.readAllBytes(home.resolve(".reload-agent/reload-agent.log")), "UTF-8");
    String[] answers = direct.split(" ");
    assertTrue(log.contains("[Core] INFO Class redefinition supported: " + answers[1] + ", retransformation supported: " + answers[2]), direct + "\n" + log);
    assertTrue(log.contains("[Core] INFO Can use magic accessor: " + MagicAccessorTest.isMagicAccessorUsable()), log);
    assertTrue(log.contains("[Core] INFO Should process modifiers: " + ModifierAccessChecker.isEnabled()), log);
  }

  public static class Main {
    public static void main(String[] args) throws Exception {
      Instrumentation inst = InstrumentationHolder.getInstrumentation();
      byte[] bytes = IoUtil.toByteArray(Main.class.getResourceAsStream("ClassRedefinerProbeIT$Main.class"));
      boolean redefined = false, retransformed = false;
      try {
        inst.redefineClasses(new ClassDefinition(Main.class, bytes));
        redefined = true;
        inst.retransformClasses(Main.class);
        retransformed = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
      System.out.println("direct " + redefined + " " + retransformed);
    }
  }
}
