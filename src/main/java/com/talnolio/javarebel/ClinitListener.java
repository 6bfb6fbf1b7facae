package com.talnolio.javarebel;

/**
 * Emits a builder's static setup into the static initializer that a ClinitWrapper wraps.
 */
public class ClinitListener {

  private final ClassProxyBuilder builder;

  public ClinitListener(ClassProxyBuilder builder) {
    this.builder = builder;
  }

  public void onClinit(MethodEmitter mv) {
    builder.emitStaticInit(mv);
  }
}
