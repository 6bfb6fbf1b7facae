/*
 * Daemon thread that notifies its connection once and then calls DebuggerIntegrationFactory.poll
 * every 50 ms until it is interrupted. Because it is a daemon, it does not keep the JVM alive.
 */
package com.talnolio.javarebel;

final class DebuggerPollerThread extends Thread{
  final DebuggerConnection connection;
  DebuggerPollerThread(String name, DebuggerConnection connection) {
    super(name);
    this.connection = connection;
    setDaemon(true);
  }
  
  public void run() {
    connection.onPollerStart();
    try {
      while(true) {
        DebuggerIntegrationFactory.poll();
        sleep(50);
      }
    } catch (InterruptedException ignored) {
    }
  }
}
