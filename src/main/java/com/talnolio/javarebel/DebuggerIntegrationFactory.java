package com.talnolio.javarebel;

import java.lang.management.ManagementFactory;
import java.util.Iterator;

/**
 * The IDE debugger's side of the agent. With a JDWP agent among the JVM's arguments the poller
 * thread calls poll every 50 ms, giving the debugger a thread of the agent to stop in.
 */
public class DebuggerIntegrationFactory {
  private static final boolean attached = hasJdwp();

  private static boolean hasJdwp() {
    for (Iterator it = ManagementFactory.getRuntimeMXBean().getInputArguments().iterator(); it.hasNext();) {
      if (((String) it.next()).indexOf("jdwp") >= 0)
        return true;
    }
    return false;
  }

  public static boolean isAttached() {
    return attached;
  }

  /** Where the debugger stops. */
  static void poll() {
  }
}
