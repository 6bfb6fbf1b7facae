package com.talnolio.javarebel;

import java.util.HashMap;

/**
 * A map keyed by the constants of one EnumBase class.
 */
public class EnumKeyMap extends HashMap
{
  public EnumKeyMap(Class keyType)
  {
  }
}
