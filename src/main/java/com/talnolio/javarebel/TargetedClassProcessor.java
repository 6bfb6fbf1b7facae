package com.talnolio.javarebel;

/**
 * The processor for the JVM's own launcher class loaders, FIRST_TARGET and SECOND_TARGET; like
 * SecureClassLoader's, it redefines them unchanged. Where they do not exist (Java 9 and later)
 * BootstrapInstrumenters skips them.
 */
class TargetedClassProcessor extends IdentityClassProcessor {
  static final String FIRST_TARGET = "sun.misc.Launcher$AppClassLoader";
  static final String SECOND_TARGET = "sun.misc.Launcher$ExtClassLoader";
}
