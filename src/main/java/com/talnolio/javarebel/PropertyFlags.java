package com.talnolio.javarebel;

/**
 * Reads rebel.* settings through PropertyLoader: system properties first, then the properties
 * files it found.
 */
public class PropertyFlags
{
  static {
    // The properties files log while they load. Letting the log read its own settings first means
    // it reads them after the files are in.
    AgentLog.getInstance("Core").isInfoEnabled();
  }

  public static String lookup(String key)
  {
    return new PropertyLoader().getProperty(key);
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
