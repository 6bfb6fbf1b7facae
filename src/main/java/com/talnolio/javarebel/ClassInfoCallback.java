package com.talnolio.javarebel;

/**
 * Receives the class nodes that the instrumentation chain of a managed class recorded.
 */
public interface ClassInfoCallback {

  String getLocatorName();

  ClassLoader getClassLoader();

  void createClassInfo(ClassNode originalNode, ClassNode transformedNode, boolean isEnum);
}
