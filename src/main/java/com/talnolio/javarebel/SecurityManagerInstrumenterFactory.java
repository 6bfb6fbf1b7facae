package com.talnolio.javarebel;

/**
 * SecurityManager.checkPermission, through which its other checks pass, returns at once while
 * access checks are off on the thread, i.e. inside the agent's own AnnotationRuntime bracket.
 * Only the method bodies change.
 */
class SecurityManagerInstrumenterFactory implements ClassTransformerCallback, BytecodeTransformer {

  public ClassVisitor wrap(ClassVisitor next) {
    return new ClassAdapter(next) {
      public MethodEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodEmitter me = super.visitMethod(access, name, desc, signature, exceptions);
        if (me == null || !"checkPermission".equals(name)) {
          return me;
        }
        return new AbstractMethodAdapter(me) {
          private final Label skip = new Label();

          public void visitCode() {
            super.visitCode();
            ClassTransformer.emitIsAccessCheckActiveJump(mv, skip);
          }

          public void visitMaxs(int maxStack, int maxLocals) {
            mv.visitLabel(skip);
            mv.visitInsn(RETURN);
            super.visitMaxs(maxStack, maxLocals);
          }
        };
      }
    };
  }
}
