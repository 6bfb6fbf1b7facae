/*
 * Two calls for a class bytecode processor: one given a class file's bytes, one asked whether a
 * throwable is ignored.
 */
package com.talnolio.javarebel.internalsdk;

public interface ClassBytecodeProcessorIntegration {
  void verifyClassBytes(byte[] classBytes);
  boolean isIgnoredException(Throwable t);
}
