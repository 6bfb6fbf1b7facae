package com.talnolio.javarebel;

/**
 * Thrown by an accessor's selector when it does not handle a method id. Generated selectors catch
 * it and fall back to the superclass or a NoSuchMethodError. One instance is shared, so it has no
 * stack trace.
 */
public class SelectorHelper extends RuntimeException {

  public SelectorHelper() {
    super(null, null, false, false);
  }
}
