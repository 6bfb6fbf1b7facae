package com.talnolio.javarebel;

/**
 * Reads rebel.* settings: system properties first, then the properties files PropertyLoader found.
 */
public class PropertyFlags
{
  public static String lookup(String key)
  {
    return System.getProperty(key);
  }

  public static String getString(String key, String def)
  {
    String value = lookup(key);
    return value == null ? def : value;
  }

  public static boolean getBoolean(String key)
  {
    return getBoolean(key, false);
  }

  public static boolean getBoolean(String key, boolean def)
  {
    String value = lookup(key);
    return value == null ? def : Boolean.valueOf(value.trim()).booleanValue();
  }

  public static long getLong(String key, long def)
  {
    String value = lookup(key);
    if (value == null)
      return def;
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }
}
