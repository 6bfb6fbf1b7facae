/*
 * Inside a constructor, passes this to BundleHooks.attach just before each void return, so a
 * PropertyResourceBundle is registered only once its constructor finishes without throwing.
 */
package com.talnolio.javarebel;

class PropertyBundleAttachAdapter
    extends AbstractMethodAdapter
    implements BytecodeTransformer {

  public PropertyBundleAttachAdapter(MethodEmitter methodEmitter) {
    super(methodEmitter);
  }
  
  public void visitInsn(int opCode) {
    // Instruction for normal return of the method
    if (opCode == RETURN) {
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(BundleHooks.class), "attach", "(Ljava/util/PropertyResourceBundle;)V");
    }
    
    super.visitInsn(opCode);
  }

}
