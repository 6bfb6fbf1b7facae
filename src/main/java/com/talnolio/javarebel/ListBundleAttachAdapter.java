/*
 * Inside a constructor, passes this to BundleHooks.attach just before each plain void return, so
 * only instances whose constructor finishes normally are attached.
 */
package com.talnolio.javarebel;

class ListBundleAttachAdapter
    extends AbstractMethodAdapter
    implements BytecodeTransformer {

  public ListBundleAttachAdapter(MethodEmitter methodEmitter) {
    super(methodEmitter);
  }

  public void visitInsn(int opCode) {
    // Instruction for normal return of the method
    if (opCode == RETURN) {
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleHooks.class), "attach", "(Ljava/util/ListResourceBundle;)V");
    }

    super.visitInsn(opCode);
  }

}
