/*
 * Hands out one Profile, created when the class initializes and shared by every caller.
 */
package com.talnolio.javarebel.profile;

public class ProfileFactory
{
  private static final Profile profile = new Profile();

  public static Profile getProfile()
  {
    return profile;
  }
}
