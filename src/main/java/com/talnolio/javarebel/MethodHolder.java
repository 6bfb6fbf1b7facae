package com.talnolio.javarebel;

/**
 * Static helpers that generated code calls.
 */
public class MethodHolder {

  /** The error for a selector id that nothing handles, naming the class, method and descriptor. */
  public static NoSuchMethodError resolveSelectorError(String className, int id) {
    return new NoSuchMethodError(className.replace('/', '.') + "." + ConstantFactory.nameOf(id) + ConstantFactory.descriptorOf(id));
  }
}
