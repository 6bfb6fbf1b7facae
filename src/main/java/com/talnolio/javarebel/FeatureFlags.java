package com.talnolio.javarebel;

/**
 * Switches of the class loader and servlet context registries.
 */
public class FeatureFlags
{
  public static boolean isEnabled()
  {
    return PropertyFlags.getBoolean("rebel.classloader_registry", true);
  }

  public static boolean useContextRegistry()
  {
    return PropertyFlags.getBoolean("rebel.context_registry", true);
  }

  public static boolean isVerificationEnabled()
  {
    return PropertyFlags.getBoolean("rebel.verification", true);
  }
}
