/*
 * `refresh` recomputes two volatile flags that the getters read. Retransformation is tested only
 * once redefinition works, so `retransformSupported` is true only when `redefineSupported` is.
 * Redefinition is tested by reading Probe's class file, passing it through the recorder and
 * stripper visitors, redefining Probe and calling its methods. Retransformation is tested by
 * asking the agent's `Instrumentation` to retransform Probe. Every failure, checked or not, counts
 * as unsupported and is logged instead of thrown.
 */
package com.talnolio.javarebel.capability;

import com.talnolio.javarebel.ClassRedefinerHolder;
import com.talnolio.javarebel.ClassReader;
import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.AgentLog;
import com.talnolio.javarebel.StreamUtil;

import java.lang.instrument.Instrumentation;

import org.zeroturnaround.javarebel.InstrumentationHolder;

/**
 * Finds out whether classes can be redefined through the registered redefiner (a probe class is
 * redefined with its methods in reverse order and its constant values dropped) and retransformed
 * through the agent's Instrumentation. Runs again whenever a redefiner is set; the answers are
 * logged.
 */
public class ClassRedefinerTest {
  private static final AgentLog log = AgentLog.getInstance("Core");
  private static volatile boolean redefineSupported;
  private static volatile boolean retransformSupported;

  public static void refresh() {
    // The `&&` short-circuits, so no redefinition is tried while no redefiner is registered.
    redefineSupported = ClassRedefinerHolder.isRedefinerSet() && canRedefine();
    retransformSupported = redefineSupported && canRetransform();
    log.info("Class redefinition supported: {}, retransformation supported: {}", new Object[] { Boolean.valueOf(redefineSupported), Boolean.valueOf(retransformSupported) });
  }

  public static boolean isRedefineSupported() {
    return redefineSupported;
  }

  public static boolean isRetransformSupported() {
    return retransformSupported;
  }

  private static boolean canRedefine() {
    try {
      // The class file is fetched through the system class loader by its resource path, for
      // example com/talnolio/javarebel/capability/ClassRedefinerTest$Probe.class.
      ClassReader reader = new ClassReader(StreamUtil.readBytes(ClassLoader.getSystemResourceAsStream(Probe.class.getName().replace('.', '/') + ".class")));
      ClassWriter writer = new ClassWriter(reader, 0);
      reader.accept(new SignatureStripperFactory().wrap(new MethodRecorderFactory().wrap(writer)), 0);
      ClassRedefinerHolder.redefineClassChecked(Probe.class, writer.toByteArray());
      // After redefinition the probe must still compute 1 + 2; a redefinition that completes but
      // changes these results counts as unsupported.
      return Probe.first() + Probe.second() == 3;
    } catch (Throwable t) {
      log.info("Class redefinition failed: " + t);
      return false;
    }
  }

  private static boolean canRetransform() {
    Instrumentation inst = InstrumentationHolder.getInstrumentation();
    try {
      // A missing `Instrumentation`, or one that cannot retransform, is answered false without
      // trying.
      if (inst == null || !inst.isRetransformClassesSupported()) {
        return false;
      }
      // Only that the call completes is tested; the probe's results are not checked again.
      inst.retransformClasses(new Class[] { Probe.class });
      return true;
    } catch (Throwable t) {
      log.info("Class retransformation failed: " + t);
      return false;
    }
  }

  /**
   * Small class that the capability check redefines and retransforms; the check expects `first() +
   * second()` to equal 3.
   */
  static class Probe {
    static final int ONE = 1;

    static int first() {
      return ONE;
    }

    static int second() {
      return 2;
    }
  }
}
