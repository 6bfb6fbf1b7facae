package com.talnolio.javarebel;

/**
 * The two start-up levels: basic for the command line (the agent's identity and settings), full
 * for the agent (also the feature switches). Both may be called any number of times; AgentEntry
 * calls initializeFull for every class defined.
 */
public class RebelBootstrap {
  private static volatile boolean full;

  public static void initializeBasic() {
    NativeFlags.initialize();
  }

  public static void initializeFull() {
    if (full) return;
    initializeBasic();
    FeatureFlags.initialize();
    full = true;
  }
}
