package com.talnolio.javarebel;

/**
 * Joins the agent to class definition. ClassLoader.defineClass(String, byte[], int, int,
 * ProtectionDomain), which the other byte-array forms call, first passes the bytes through
 * AgentEntry.transform (the result replaces b, off and len) and hands the defined class to
 * AgentEntry.afterDefineClass before returning it. Only the method body changes.
 */
class ClassLoaderInstrumenterFactory implements ClassTransformerCallback, BytecodeTransformer {

  private static final String AGENT_ENTRY = "com/talnolio/javarebel/AgentEntry";

  public ClassVisitor wrap(ClassVisitor next) {
    return new ClassAdapter(next) {
      public MethodEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodEmitter me = super.visitMethod(access, name, desc, signature, exceptions);
        if (me == null || !"defineClass".equals(name) || !"(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;".equals(desc)) {
          return me;
        }
        return new AbstractMethodAdapter(me) {
          public void visitCode() {
            super.visitCode();
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitVarInsn(ILOAD, 3);
            mv.visitVarInsn(ILOAD, 4);
            mv.visitMethodInsn(INVOKESTATIC, AGENT_ENTRY, "transform", "(Ljava/lang/ClassLoader;Ljava/lang/String;[BII)[B");
            mv.visitVarInsn(ASTORE, 2);
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, 3);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitInsn(ARRAYLENGTH);
            mv.visitVarInsn(ISTORE, 4);
          }

          public void visitInsn(int opcode) {
            if (opcode == ARETURN) {
              mv.visitInsn(DUP);
              mv.visitVarInsn(ALOAD, 0);
              mv.visitVarInsn(ALOAD, 1);
              mv.visitMethodInsn(INVOKESTATIC, AGENT_ENTRY, "afterDefineClass", "(Ljava/lang/Class;Ljava/lang/ClassLoader;Ljava/lang/String;)V");
            }
            super.visitInsn(opcode);
          }
        };
      }
    };
  }
}
