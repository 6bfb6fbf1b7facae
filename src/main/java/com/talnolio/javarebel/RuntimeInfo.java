/*
 * Supplies the thread name prefix, which is the display name taken from NativeFlags.
 */
package com.talnolio.javarebel;

public class RuntimeInfo
{
  public static String getThreadNamePrefix()
  {
    return NativeFlags.getDisplayName();
  }
}
