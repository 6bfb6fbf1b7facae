package com.talnolio.javarebel;

/**
 * A class that instrumentation needed (for example the superclass) could not be found. The
 * ClassNotFoundException is the cause.
 */
public class ClassLoadFailure extends RuntimeException {

  public ClassLoadFailure(ClassNotFoundException cause) {
    super(cause == null ? null : cause.getMessage(), cause);
  }
}
