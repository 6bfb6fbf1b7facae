package com.talnolio.javarebel;

import com.talnolio.javarebel.java4.Install;

/**
 * The agent's start, run once from AgentEntry.premain: warns when a generated bootstrap JAR does
 * not match this JVM and logs the agent's identity.
 */
class RebelInitializer {
  private static final AgentLog log = AgentLog.getInstance("Core");

  static void initialize() {
    Install.checkBootstrapJar();
    log.info("{} {} started on Java {}", new Object[] { NativeFlags.getDisplayName(), NativeFlags.getVersion(), System.getProperty("java.runtime.version") });
  }
}
