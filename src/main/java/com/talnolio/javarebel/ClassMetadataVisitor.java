package com.talnolio.javarebel;

/**
 * Rewrites java.lang.Class: the arrays of declared methods, fields and constructors that all its
 * reflection goes through (getDeclaredMethods, getMethod, getDeclaredField,
 * getDeclaredConstructor, ...) pass through ClassMembersHelper on return, once premain has run and
 * outside the agent's own calls; before they are read, a changed class is reloaded
 * (ClassMembersHelper.checkAndReload).
 */
public class ClassMetadataVisitor extends ClassAdapter implements BytecodeTransformer {
  final ClassMetadata metadata;

  public ClassMetadataVisitor(ClassVisitor cv, ClassMetadata metadata) {
    super(cv);
    this.metadata = metadata;
  }

  public MethodEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodEmitter m = super.visitMethod(access, name, desc, signature, exceptions);
    if (m == null || !desc.startsWith("(Z)[Ljava/lang/reflect/")) {
      return m;
    }
    if (name.equals("privateGetDeclaredMethods")) {
      return new ReturnFilter(m, "declaredMethods", desc);
    } else if (name.equals("privateGetDeclaredFields")) {
      return new ReturnFilter(m, "declaredFields", desc);
    } else if (name.equals("privateGetDeclaredConstructors")) {
      return new ReturnFilter(m, "declaredConstructors", desc);
    }
    return m;
  }

  /** Calls checkAndReload(this) first and replaces the returned array by helper(array, this, publicOnly). */
  static class ReturnFilter extends AbstractMethodAdapter {
    private final String helper;
    private final String arrayDesc;

    ReturnFilter(MethodEmitter mv, String helper, String desc) {
      super(mv);
      this.helper = helper;
      this.arrayDesc = desc.substring(3);
    }

    public void visitCode() {
      super.visitCode();
      Label read = new Label();
      ReflectionMethodTransformer.emitGuards(mv, read);
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, "com/talnolio/javarebel/ClassMembersHelper", "checkAndReload", "(Ljava/lang/Class;)V");
      mv.visitLabel(read);
    }

    public void visitInsn(int opcode) {
      if (opcode == ARETURN) {
        Label end = new Label();
        ReflectionMethodTransformer.emitGuards(mv, end);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ILOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, "com/talnolio/javarebel/ClassMembersHelper", helper, "(" + arrayDesc + "Ljava/lang/Class;Z)" + arrayDesc);
        mv.visitLabel(end);
      }
      super.visitInsn(opcode);
    }
  }
}
