package com.talnolio.javarebel;

/**
 * Owns the debugger poller thread; there is at most one per JVM.
 */
final class DebuggerConnection {
  private static final Logger2 log = Logger2.getInstance("Core");
  private static DebuggerConnection instance;

  static synchronized void startPoller() {
    if (instance == null) {
      instance = new DebuggerConnection();
      new DebuggerPollerThread(RuntimeInfo.getThreadNamePrefix() + "-debugger-poller", instance).start();
    }
  }

  void onPollerStart() {
    log.info("Debugger poller started.");
  }
}
