package com.talnolio.javarebel;

import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Receives the parts of a class file and forwards them to the next visitor. Fields and methods
 * come back as FieldEmitter and MethodEmitter (null when the next visitor drops them).
 */
public abstract class ClassVisitor extends org.objectweb.asm.ClassVisitor {
  static final int API = Opcodes.ASM9;

  protected ClassVisitor(org.objectweb.asm.ClassVisitor next) {
    super(API, next);
  }

  @Override
  public FieldEmitter visitField(int access, String name, String desc, String signature, Object value) {
    FieldVisitor fv = super.visitField(access, name, desc, signature, value);
    return FieldEmitter.of(fv);
  }

  @Override
  public MethodEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    return MethodEmitter.of(mv);
  }
}
