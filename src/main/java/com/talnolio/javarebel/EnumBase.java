package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of enum-like classes: a constant has a name and an ordinal and is found by name through
 * valueOf.
 */
public abstract class EnumBase
{
  /** Enum class to its constants by name, filled as the constants are made. */
  private static final Map constants = new HashMap();

  private final String name;

  protected EnumBase(String name, int ordinal)
  {
    this.name = name;
    synchronized (constants) {
      Map byName = (Map) constants.get(getClass());
      if (byName == null) {
        byName = new HashMap();
        constants.put(getClass(), byName);
      }
      byName.put(name, this);
    }
  }

  public static Object valueOf(Class enumType, String name)
  {
    Object result = null;
    synchronized (constants) {
      Map byName = (Map) constants.get(enumType);
      if (byName != null)
        result = byName.get(name);
    }
    if (result == null)
      throw new IllegalArgumentException("No enum constant " + enumType.getName() + "." + name);
    return result;
  }

  public String toString()
  {
    return name;
  }
}
