package com.talnolio.javarebel;

/**
 * Reads a class file and hands its parts to a ClassVisitor (accept).
 */
public class ClassReader extends org.objectweb.asm.ClassReader {

  public ClassReader(byte[] bytes) {
    super(bytes);
  }
}
