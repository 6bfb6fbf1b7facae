package com.talnolio.javarebel.profile;

public interface PropertyResolver
{
  /** The setting's value, or null when it is not set. */
  String getProperty(String key);
}
