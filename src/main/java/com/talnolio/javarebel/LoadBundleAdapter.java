/*
 * Method visitor that wraps each call of the PropertyResourceBundle(InputStream) constructor in
 * ContextHooks.setContext and clearContext, passing the loader from loaderSlot and the bundle name
 * from nameSlot twice. A catch-all handler also calls clearContext and rethrows, so the context is
 * cleared whether the constructor returns or throws.
 */
package com.talnolio.javarebel;

/**
 * Like BundleGetAdapter, for bundle loading methods that hold the loader and the bundle name in
 * other local slots: sets the bundle context around "new PropertyResourceBundle(InputStream)".
 */
class LoadBundleAdapter
    extends AbstractMethodAdapter
    implements BytecodeTransformer {

  private final int loaderSlot;
  private final int nameSlot;
  private final Label start = new Label();
  private final Label handler = new Label();
  private final Label done = new Label();

  /**
   * For the static loadBundle(ClassLoader, String bundleName, Locale).
   */
  public LoadBundleAdapter(MethodEmitter methodEmitter) {
    // Slot 0 holds the ClassLoader and slot 1 the name, since a static method has no this.
    this(methodEmitter, 0, 1);
  }

  public LoadBundleAdapter(MethodEmitter methodEmitter, int loaderSlot, int nameSlot) {
    super(methodEmitter);
    this.loaderSlot = loaderSlot;
    this.nameSlot = nameSlot;
  }

  public void visitCode() {
    super.visitCode();
    // Registered at the start of the code for any exception type (null), covering start to
    // handler; the labels are only placed once a matching constructor call is seen.
    mv.visitTryCatchBlock(start, handler, handler, null);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    if (opcode == INVOKESPECIAL && "java/util/PropertyResourceBundle".equals(owner) &&
        "<init>".equals(name) && "(Ljava/io/InputStream;)V".equals(desc)) {
      String hooks = TypeDescriptor.getInternalName(ContextHooks.class);
      mv.visitLabel(start);
      mv.visitVarInsn(ALOAD, loaderSlot);
      mv.visitVarInsn(ALOAD, nameSlot);
      mv.visitVarInsn(ALOAD, nameSlot);
      mv.visitMethodInsn(INVOKESTATIC, hooks, "setContext", "(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/lang/String;)V");
      super.visitMethodInsn(opcode, owner, name, desc);
      mv.visitMethodInsn(INVOKESTATIC, hooks, "clearContext", "()V");
      mv.visitJumpInsn(GOTO, done);
      mv.visitLabel(handler);
      mv.visitMethodInsn(INVOKESTATIC, hooks, "clearContext", "()V");
      mv.visitInsn(ATHROW);
      mv.visitLabel(done);
    } else {
      super.visitMethodInsn(opcode, owner, name, desc);
    }
  }
}
