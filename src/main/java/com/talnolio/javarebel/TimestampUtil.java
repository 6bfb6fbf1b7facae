/*
 * Boxes a primitive long timestamp into a `Long` through `Long.valueOf`.
 */
package com.talnolio.javarebel;

public class TimestampUtil
{
  public static Long valueOf(long t)
  {
    return Long.valueOf(t);
  }
}
