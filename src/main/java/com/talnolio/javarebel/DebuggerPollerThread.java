package com.talnolio.javarebel;

final class DebuggerPollerThread extends Thread{
  final DebuggerConnection outer;
  DebuggerPollerThread(String pName, DebuggerConnection outer) {
    super(pName);
    this.outer = outer;
    setDaemon(true);
  }
  
  /**
   * Polls every 50 ms until interrupted. As a daemon thread, it never keeps the JVM alive.
   */
  public void run() {
    outer.onPollerStart();
    try {
      while(true) {
        DebuggerIntegrationFactory.poll();
        sleep(50);
      }
    } catch (InterruptedException ignored) {
    }
  }
}
