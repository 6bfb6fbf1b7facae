package com.talnolio.javarebel;

public class Clock
{
  /** Monotonic time in nanoseconds. */
  public static long now()
  {
    return System.nanoTime();
  }
}
