package com.talnolio.javarebel;

/**
 * Counts of the classes that passed through the agent and of their bytes.
 */
public class ClassLoadStats {
  public static volatile long reloadableBytes;
  public static volatile int reloadableCount;
  public static volatile long instrumentedBytes;
  public static volatile int instrumentedCount;
  public static volatile long otherBytes;
  public static volatile int otherCount;
  public static volatile long totalBytes;
}
