package com.talnolio.javarebel;

/**
 * Map keys for class names: equal names give the same key.
 */
public class ClassKeys
{
  public static Object key(String className)
  {
    return className.intern();
  }
}
