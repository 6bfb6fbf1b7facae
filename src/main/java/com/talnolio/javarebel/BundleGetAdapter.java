/*
 * Rewrites the method so that its PropertyResourceBundle(InputStream) constructor call runs
 * between ContextHooks.setContext and clearContext. A catch-all handler also clears the context
 * and rethrows, so the context is cleared whether the constructor returns or throws.
 */
package com.talnolio.javarebel;

class BundleGetAdapter
    extends AbstractMethodAdapter
    implements BytecodeTransformer {

  public BundleGetAdapter(MethodEmitter methodEmitter) {
    super(methodEmitter);
  }

  private Label labelStart = new Label();
  private Label labelEnd = new Label();
  private Label labelAfterHandler = new Label();

  public void visitCode() {
    super.visitCode();

    // This is registered before any label is placed, and the range and handler are bound once the
    // constructor call is found; a null type catches every throwable.
    mv.visitTryCatchBlock(labelStart, labelEnd, labelEnd, null);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    if (opcode == INVOKESPECIAL && "java/util/PropertyResourceBundle".equals(owner) &&
        "<init>".equals(name) && "(Ljava/io/InputStream;)V".equals(desc)) {
      mv.visitLabel(labelStart);

      // Pass the class loader and the two name arguments of handleGetBundle
      mv.visitVarInsn(ALOAD, 3);
      mv.visitVarInsn(ALOAD, 0);
      mv.visitVarInsn(ALOAD, 1);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ContextHooks.class), "setContext", "(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/lang/String;)V");
      super.visitMethodInsn(opcode, owner, name, desc);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ContextHooks.class), "clearContext", "()V");
      // Skips the handler on the normal path; the handler at labelEnd has only the thrown
      // exception on its stack and rethrows it after clearing.
      mv.visitJumpInsn(GOTO, labelAfterHandler);
      mv.visitLabel(labelEnd);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ContextHooks.class), "clearContext", "()V");
      mv.visitInsn(ATHROW);
      mv.visitLabel(labelAfterHandler);
    } else {
      super.visitMethodInsn(opcode, owner, name, desc);
    }
  }
}
