package com.talnolio.javarebel;

import org.objectweb.asm.ClassTooLargeException;
import org.objectweb.asm.MethodTooLargeException;

/**
 * Writes the class visited into class file bytes. The sizes of stack and locals are always
 * computed, so code may end with visitMaxs(0, 0); flag 2 also computes the stack map frames.
 * With a reader, its constant pool is copied.
 */
public class ClassWriter extends ClassVisitor {
  private final org.objectweb.asm.ClassWriter writer;

  public ClassWriter(int flags) {
    this(new org.objectweb.asm.ClassWriter(flags | org.objectweb.asm.ClassWriter.COMPUTE_MAXS));
  }

  public ClassWriter(ClassReader reader, int flags) {
    this(new org.objectweb.asm.ClassWriter(reader, flags | org.objectweb.asm.ClassWriter.COMPUTE_MAXS));
  }

  ClassWriter(org.objectweb.asm.ClassWriter writer) {
    super(writer);
    this.writer = writer;
  }

  public byte[] toByteArray() {
    try {
      return writer.toByteArray();
    } catch (ClassTooLargeException e) {
      throw new IllegalStateException("Class file too large!", e);
    } catch (MethodTooLargeException e) {
      throw new IllegalStateException("Method code too large!", e);
    }
  }
}
