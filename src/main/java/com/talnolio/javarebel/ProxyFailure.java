package com.talnolio.javarebel;

/**
 * Processing of a class was entered again while it was in progress in the same loader. It is
 * passed on without logging.
 */
public class ProxyFailure extends NoClassDefFoundError {

  public ProxyFailure(String internalName) {
    super(internalName);
  }
}
