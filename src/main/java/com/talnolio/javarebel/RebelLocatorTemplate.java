package com.talnolio.javarebel;

/**
 * The class file of each runtime's locator, defined under the runtime's locator name in its
 * loader. Instrumented classes read their runtime from REBEL_RUNTIME.
 */
public class RebelLocatorTemplate {

  public static RebelRuntime REBEL_RUNTIME;
}
