package com.talnolio.javarebel;

/**
 * A NoClassDefFoundError raised while a class was instrumented; it is the cause.
 */
public class ClassDefFailure extends RuntimeException {

  public ClassDefFailure(NoClassDefFoundError cause) {
    super(cause == null ? null : cause.getMessage(), cause);
  }
}
