/*
 * Wraps the emitter of each checkAccess returning void and each checkCanSetAccessible returning
 * boolean, and puts a call to AnnotationRuntime.isAccessCheckActive in front of the body. When
 * that call returns false, the method returns at once, with nothing or with true. Otherwise
 * control jumps to a label placed before the original body.
 */
package com.talnolio.javarebel;

/**
 * Rewrites java.lang.reflect.AccessibleObject: inside the agent's own reflective calls
 * (AnnotationRuntime.isAccessCheckActive() is false) checkAccess passes and checkCanSetAccessible
 * allows; the application's calls are checked as before.
 */
public class AccessibleObjectVisitor extends ClassAdapter implements BytecodeTransformer {

  public AccessibleObjectVisitor(ClassVisitor cv) {
    super(cv);
  }

  public MethodEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    final MethodEmitter m = super.visitMethod(access, name, desc, signature, exceptions);
    final boolean check = name.equals("checkAccess") && desc.endsWith(")V");
    final boolean canSet = name.equals("checkCanSetAccessible") && desc.endsWith(")Z");
    // Other methods, or a method the next visitor dropped, pass through unwrapped.
    if (m == null || !check && !canSet) {
      return m;
    }
    return new AbstractMethodAdapter(m) {
      public void visitCode() {
        super.visitCode();
        Label checked = new Label();
        Label skip = new Label();
        mv.visitMethodInsn(INVOKESTATIC, "com/talnolio/javarebel/AnnotationRuntime", "isAccessCheckActive", "()Z");
        // IFEQ branches when the call returned false, which is the answer inside an agent bracket.
        mv.visitJumpInsn(IFEQ, skip);
        mv.visitJumpInsn(GOTO, checked);
        mv.visitLabel(skip);
        if (check) {
          mv.visitInsn(RETURN);
        } else {
          mv.visitInsn(ICONST_1);
          mv.visitInsn(IRETURN);
        }
        mv.visitLabel(checked);
      }
    };
  }
}
