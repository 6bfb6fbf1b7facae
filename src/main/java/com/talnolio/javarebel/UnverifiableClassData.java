package com.talnolio.javarebel;

/**
 * The class file of com.talnolio.javarebel.unverifiable.Unverifiable, which RebelFeatures defines
 * to learn whether bytecode verification is on: its method returns an int as an Object, so the
 * verifier rejects the class, while without verification it links and loads.
 */
public class UnverifiableClassData implements BytecodeTransformer {

  public static byte[] getBytes() {
    ClassWriter cw = new ClassWriter(0);
    cw.visit(V1_5, ACC_PUBLIC | ACC_SUPER, "com/talnolio/javarebel/unverifiable/Unverifiable", null, "java/lang/Object", null);
    MethodEmitter me = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "value", "()Ljava/lang/Object;", null, null);
    me.visitCode();
    me.visitInsn(ICONST_0);
    me.visitInsn(ARETURN);
    me.visitMaxs(0, 0);
    me.visitEnd();
    cw.visitEnd();
    return cw.toByteArray();
  }
}
