package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.ToolbarIntegration;

/**
 * The toolbar's side of the agent: its exception tracker serves the "exceptions" and "trace"
 * diagnostics providers.
 */
public class ToolbarIntegrationImpl implements ToolbarIntegration {
  private static volatile ExceptionTracker tracker;

  public ToolbarIntegrationImpl() {
    tracker = new ExceptionTracker();
  }

  /** Called by Throwable (see ThrowableTransformer); does nothing until the agent made this integration. */
  public static void track(Throwable exception) {
    ExceptionTracker t = tracker;
    if (t != null) {
      t.recordCall(exception, null);
      t.trackException(exception);
    }
  }
}
