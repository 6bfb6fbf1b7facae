package com.talnolio.javarebel;

/**
 * Owns the debugger poller thread, started once when a debugger is attached.
 */
final class DebuggerConnection {
  private static final AgentLog log = AgentLog.getInstance("Core");
  private static DebuggerConnection instance;

  static synchronized void startPoller() {
    if (instance == null && DebuggerIntegrationFactory.isAttached()) {
      instance = new DebuggerConnection();
      new DebuggerPollerThread(RuntimeInfo.getThreadNamePrefix() + "-debugger-poller", instance).start();
    }
  }

  void onPollerStart() {
    log.info("Debugger poller started.");
  }
}
