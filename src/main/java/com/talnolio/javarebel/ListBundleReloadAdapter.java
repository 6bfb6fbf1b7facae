/*
 * Makes each wrapped method first call BundleHooks.checkAndReload with this, ahead of the original
 * body; the hook returns void and leaves the stack empty.
 */
package com.talnolio.javarebel;

class ListBundleReloadAdapter
    extends AbstractMethodAdapter
    implements BytecodeTransformer {

  public ListBundleReloadAdapter(MethodEmitter methodEmitter) {
    super(methodEmitter);
  }

  public void visitCode() {
    super.visitCode();

    // Put 'this' on stack
    mv.visitVarInsn(ALOAD, 0);
    mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleHooks.class), "checkAndReload", "(Ljava/util/ListResourceBundle;)V");
  }
}
