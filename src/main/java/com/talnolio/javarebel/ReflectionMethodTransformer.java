package com.talnolio.javarebel;

/**
 * Rewrites one method of java.lang.reflect.Method (ObjectMethodVisitor). Once premain has run and
 * outside the agent's own calls, invoke of a versioned method goes to MethodHolder.invoke after its
 * access check, and getModifiers reports the modifiers the class declares (MethodHolder.getModifiers).
 */
public class ReflectionMethodTransformer extends AbstractMethodAdapter implements BytecodeTransformer {
  private static final String HOLDER = "com/talnolio/javarebel/MethodHolder";
  private final String name;
  private final String desc;

  public ReflectionMethodTransformer(MethodEmitter mv, String name, String desc, ClassMetadata meta) {
    super(mv);
    this.name = name;
    this.desc = desc;
  }

  /** Before invoke reads the method accessor, which it does once its access check passed. */
  public void visitFieldInsn(int opcode, String owner, String field, String fieldDesc) {
    if (opcode == GETFIELD && field.equals("methodAccessor") && name.equals("invoke") && desc.equals("(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;")) {
      Label original = new Label();
      emitGuards(mv, original);
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, HOLDER, "isVersioned", "(Ljava/lang/reflect/Method;)Z");
      mv.visitJumpInsn(IFEQ, original);
      mv.visitVarInsn(ALOAD, 0);
      mv.visitVarInsn(ALOAD, 1);
      mv.visitVarInsn(ALOAD, 2);
      mv.visitMethodInsn(INVOKESTATIC, HOLDER, "invoke", "(Ljava/lang/reflect/Method;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
      mv.visitInsn(ARETURN);
      mv.visitLabel(original);
    }
    super.visitFieldInsn(opcode, owner, field, fieldDesc);
  }

  public void visitInsn(int opcode) {
    if (opcode == IRETURN && name.equals("getModifiers") && desc.equals("()I")) {
      Label end = new Label();
      emitGuards(mv, end);
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, HOLDER, "getModifiers", "(ILjava/lang/reflect/Method;)I");
      mv.visitLabel(end);
    }
    super.visitInsn(opcode);
  }

  /**
   * Jumps to skip before premain has run and inside the agent's own calls.
   */
  static void emitGuards(MethodEmitter mv, Label skip) {
    ClassTransformer.emitPremainCalledJump(mv, skip);
    ClassTransformer.emitIsActiveJump(mv, skip);
  }
}
