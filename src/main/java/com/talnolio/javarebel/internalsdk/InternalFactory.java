package com.talnolio.javarebel.internalsdk;

/**
 * The internal SDK. InternalImpl is created by name on first use, so the callers here do not
 * depend on every integration at compile time.
 */
public class InternalFactory {

  private static Internal instance;

  public static synchronized Internal getInstance() {
    if (instance == null) {
      try {
        instance = (Internal) Class.forName("com.talnolio.javarebel.internalsdk.InternalImpl").newInstance();
      } catch (Exception e) {
        throw new IllegalStateException(e.toString());
      }
    }
    return instance;
  }
}
