package com.talnolio.javarebel;

/**
 * Leaves out the local variable tables of methods, which are only debug information, so that
 * code added in front of a method body cannot be at odds with them.
 */
public class LocalVariableSafetyVisitor extends ClassAdapter {

  public LocalVariableSafetyVisitor(ClassVisitor next) {
    super(next);
  }

  public MethodEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodEmitter me = super.visitMethod(access, name, desc, signature, exceptions);
    return me == null ? null : new MethodEmitter(me) {
      public void visitLocalVariable(String name, String desc, String signature, org.objectweb.asm.Label start, org.objectweb.asm.Label end, int index) {
      }
    };
  }
}
