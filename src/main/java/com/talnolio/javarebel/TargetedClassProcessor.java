package com.talnolio.javarebel;

/**
 * The processor for the JVM's own launcher class loaders, APP_CLASS_LOADER and EXT_CLASS_LOADER; like
 * SecureClassLoader's, it redefines them unchanged. Where they do not exist (Java 9 and later)
 * BootstrapInstrumenters skips them.
 */
class TargetedClassProcessor extends IdentityClassProcessor {
  static final String APP_CLASS_LOADER = "sun.misc.Launcher$AppClassLoader";
  static final String EXT_CLASS_LOADER = "sun.misc.Launcher$ExtClassLoader";
}
