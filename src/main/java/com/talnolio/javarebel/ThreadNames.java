/*
 * Formats a thread for logs by name, id and identity string, and returns the live stack traces of
 * all threads.
 */
package com.talnolio.javarebel;

import java.util.Map;

public class ThreadNames
{
  public static String describe(Thread t)
  {
    return t.getName() + " (id " + t.getId() + ", " + ClassNameUtils.identityToString(t) + ")";
  }

  public static Map getAllStackTraces()
  {
    return Thread.getAllStackTraces();
  }
}
