package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.ToolbarIntegration;

/**
 * The toolbar's side of the agent: its exception tracker serves the "exceptions" and "trace"
 * diagnostics providers.
 */
public class ToolbarIntegrationImpl implements ToolbarIntegration {
  final ExceptionTracker exceptionTracker = new ExceptionTracker();
}
