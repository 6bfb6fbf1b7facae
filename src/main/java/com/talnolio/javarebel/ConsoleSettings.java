package com.talnolio.javarebel;

/**
 * Console echo of the agent: rebel.quiet=true switches it off.
 */
public class ConsoleSettings {
  public static boolean isQuiet() {
    return PropertyFlags.getBoolean("rebel.quiet", false);
  }
}
