package com.talnolio.javarebel;

/**
 * Boxes ints for map keys and reflective calls; the result is a real Integer.
 */
public class CacheKeys
{
  public static Integer valueOf(int i)
  {
    return Integer.valueOf(i);
  }
}
