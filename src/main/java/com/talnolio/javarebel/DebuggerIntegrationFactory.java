package com.talnolio.javarebel;

/**
 * The IDE debugger's side of the agent. The debugger attaches by setting the connection; the
 * poller thread then lets it run its pending work every 50 ms.
 */
public class DebuggerIntegrationFactory {
  private static volatile Runnable connection;

  public static boolean isAttached() {
    return connection != null;
  }

  /**
   * Attaches (or with null detaches) the debugger's connection and starts the poller.
   */
  public static synchronized void attach(Runnable c) {
    connection = c;
    if (c != null)
      DebuggerConnection.startPoller();
  }

  static void poll() {
    Runnable c = connection;
    if (c != null)
      c.run();
  }
}
