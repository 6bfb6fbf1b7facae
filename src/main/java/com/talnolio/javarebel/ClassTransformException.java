package com.talnolio.javarebel;

/**
 * Bytecode processing of a class failed; the message names the class or its source.
 */
public class ClassTransformException extends RuntimeException {

  public ClassTransformException(String message, Throwable cause) {
    super(message, cause);
  }
}
