/*
 * Gives a class's simple name, passing the call to Class.getSimpleName.
 */
package com.talnolio.javarebel;

public class ClassNames
{
  public static String getSimpleName(Class c)
  {
    return c.getSimpleName();
  }
}
