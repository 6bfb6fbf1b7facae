package com.talnolio.javarebel;

import org.objectweb.asm.Opcodes;

/**
 * Rewrites calls to {@link Class#getModifiers} with a call to
 * {@link ArrayElementHolder#getModifiers}.
 * 
 */
class ModifiersRewriter extends AbstractMethodAdapter {
  /**
   * Lazily set to ArrayElementHolder.class and shared by all instances.
   */
  static Class componentType;
  final ModifierRewritingClassAdapter owner;

  public ModifiersRewriter(ModifierRewritingClassAdapter owner, MethodEmitter mv) {
    super(mv);
    this.owner = owner;
  }

  @Override
  public void visitMethodInsn(int opcode, String methodOwner, String name, String desc) {
    // Other Class methods, other owners and non-virtual invocations pass through unchanged.
    if (Opcodes.INVOKEVIRTUAL == opcode && "java/lang/Class".equals(methodOwner) && "getModifiers".equals(name) && "()I".equals(desc)) {
      if (ModifierRewritingClassAdapter.shouldCheckPremainCalled(owner)) {
        // when the emitted check jumps to original, the original Class.getModifiers call is kept
        Label original = new Label();
        Label done = new Label();
        ClassTransformer.emitPremainCalledJump(mv, original);
        if (componentType == null) {
          componentType = new ArrayElementHolder[0].getClass().getComponentType();
        }
        super.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(componentType), "getModifiers", "(Ljava/lang/Class;)I");
        // Skips the original call, so only one int result reaches done.
        super.visitJumpInsn(Opcodes.GOTO, done);
        super.visitLabel(original);

        super.visitMethodInsn(opcode, methodOwner, name, desc);

        super.visitLabel(done);
      } else {
        if (componentType == null) {
          componentType = new ArrayElementHolder[0].getClass().getComponentType();
        }
        super.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(componentType), "getModifiers", "(Ljava/lang/Class;)I");
      }
    } else {
      super.visitMethodInsn(opcode, methodOwner, name, desc);
    }
  }
}
