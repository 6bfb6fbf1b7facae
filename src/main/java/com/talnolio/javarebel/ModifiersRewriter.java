package com.talnolio.javarebel;

/**
 * Rewrites calls to {@link Class#getModifiers} with a call to
 * {@link ArrayElementHolder#getModifiers}.
 * 
 */
class ModifiersRewriter extends AbstractMethodAdapter {
  static Class componentType;
  final ModifierRewritingClassAdapter owner;

  public ModifiersRewriter(ModifierRewritingClassAdapter owner, MethodEmitter mv) {
    super(mv);
    this.owner = owner;
  }

  @Override
  public void visitMethodInsn(int opcode, String owner2, String name, String desc) {
    // 182 = INVOKEVIRTUAL
    if (182 == opcode && "java/lang/Class".equals(owner2) && "getModifiers".equals(name) && "()I".equals(desc)) {
      // Both calls take the Class receiver already on the stack and leave an int, so either branch
      // leaves the same stack.
      if (ModifierRewritingClassAdapter.shouldRewriteModifiers(owner)) {
        // when the emitted check jumps to l0, the original Class.getModifiers call is kept
        Label l0 = new Label();
        Label l1 = new Label();
        ClassTransformer.emitPremainCalledJump(mv, l0);
        // The component type of an empty ArrayElementHolder array is ArrayElementHolder itself; it
        // is cached in a static shared by all instances.
        if (componentType == null) {
          componentType = new ArrayElementHolder[0].getClass().getComponentType();
        }
        // 184 = INVOKESTATIC, 167 = GOTO
        super.visitMethodInsn(184, TypeDescriptor.getInternalName(componentType), "getModifiers", "(Ljava/lang/Class;)I");
        // Skip the original call after the replacement has run.
        super.visitJumpInsn(167, l1);
        super.visitLabel(l0);

        super.visitMethodInsn(opcode, owner2, name, desc);

        super.visitLabel(l1);
      } else {
        if (componentType == null) {
          componentType = new ArrayElementHolder[0].getClass().getComponentType();
        }
        super.visitMethodInsn(184, TypeDescriptor.getInternalName(componentType), "getModifiers", "(Ljava/lang/Class;)I");
      }
    } else {
      // All other invocations pass through unchanged.
      super.visitMethodInsn(opcode, owner2, name, desc);
    }
  }
}
