package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Leaves the bytes as they are: the class is still redefined at startup, unchanged.
 */
class IdentityClassProcessor implements ClassBytecodeProcessor {
  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    return bytecode;
  }
}
