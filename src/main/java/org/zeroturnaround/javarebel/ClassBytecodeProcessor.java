package org.zeroturnaround.javarebel;

/**
 * Changes the bytecode of a class before it is defined. Returns the new bytes, or the given array
 * when nothing changed.
 */
public interface ClassBytecodeProcessor {
  byte[] process(ClassLoader cl, String className, byte[] bytecode);
}
