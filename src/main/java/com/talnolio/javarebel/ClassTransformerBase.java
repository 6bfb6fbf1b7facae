/*
 * Adapts a ClassTransformerCallback to ClassBytecodeProcessor: every process call hands the bytes,
 * class name, loader and this one callback to ClassTransformer.transform and returns its result.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Runs a class through the visitor chain of a ClassTransformerCallback.
 */
public class ClassTransformerBase implements ClassBytecodeProcessor {
  private final ClassTransformerCallback callback;

  public ClassTransformerBase(ClassTransformerCallback callback) {
    this.callback = callback;
  }

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    return ClassTransformer.transform(bytecode, callback, className, cl);
  }
}
