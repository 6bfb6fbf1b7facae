package com.talnolio.javarebel;

/**
 * The loader of the classes being instrumented and the internal name of the class whose static
 * REBEL_RUNTIME field generated code reads.
 */
public interface ClassLoaderSource {

  ClassLoader getClassLoader();

  String getLocatorName();
}
