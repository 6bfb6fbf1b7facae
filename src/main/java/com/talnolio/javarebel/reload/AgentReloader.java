package com.talnolio.javarebel.reload;

import java.lang.instrument.Instrumentation;

import org.zeroturnaround.javarebel.InstrumentationHolder;

/**
 * Hands the agent's Instrumentation to reloading (the SDK's InstrumentationHolder) at the start of
 * premain, before the startup redefinition and the capability probes run.
 */
public class AgentReloader {
  public static void init(Instrumentation instrumentation) {
    InstrumentationHolder.setInstrumentation(instrumentation);
  }
}
