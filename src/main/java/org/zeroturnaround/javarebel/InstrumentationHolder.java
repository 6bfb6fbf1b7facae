/*
 * Static holder for the agent's Instrumentation; it stays null until setInstrumentation runs.
 */
package org.zeroturnaround.javarebel;

import java.lang.instrument.Instrumentation;

public class InstrumentationHolder {
  /**
   * volatile makes a value set on one thread visible to readers on other threads.
   */
  private static volatile Instrumentation instrumentation;

  public static Instrumentation getInstrumentation() {
    return instrumentation;
  }

  public static void setInstrumentation(Instrumentation inst) {
    instrumentation = inst;
  }
}
