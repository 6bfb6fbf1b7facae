/*
 * Rewrites the class whose instances are passed as Field arguments. toString, hashCode and equals
 * get bodies that forward the receiver (plus the argument, for equals) to the matching static
 * FieldAccessorHelper method. Every other method goes through a FieldAccessRewriter built with the
 * same ClassMetadata and the method's access flags.
 */
package com.talnolio.javarebel;

public class FieldClassAdapter extends ClassAdapter implements BytecodeTransformer {
  private final ClassMetadata context;

  public FieldClassAdapter(ClassVisitor cv, ClassMetadata context) {
    super(cv);
    this.context = context;
  }

  /**
   * A replaced body is emitted in full, from visitCode to visitEnd, and null is returned, so the
   * original instructions of that method have no visitor to reach.
   */
  public MethodEmitter visitMethod(int access, String name, String desc, String signature, String exceptions[]) {
    MethodEmitter m = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("toString") && desc.equals("()Ljava/lang/String;")) {
      m.visitCode();
      m.visitVarInsn(ALOAD, 0);
      // FieldAccessorHelper.class is cached in the static field on first use; it is taken as the
      // component type of an empty array.
      Class clazz = helperClass != null ? helperClass : (helperClass = new FieldAccessorHelper[0].getClass().getComponentType());
      m.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(clazz), "toString", "(Ljava/lang/reflect/Field;)Ljava/lang/String;");
      m.visitInsn(ARETURN);
      m.visitMaxs(0, 0);
      m.visitEnd();
      return null;
    } else if (name.equals("hashCode") && desc.equals("()I")) {
      m.visitCode();
      m.visitVarInsn(ALOAD, 0);
      Class clazz = helperClass != null ? helperClass : (helperClass = new FieldAccessorHelper[0].getClass().getComponentType());
      m.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(clazz), "hashCode", "(Ljava/lang/reflect/Field;)I");
      m.visitInsn(IRETURN);
      m.visitMaxs(0, 0);
      m.visitEnd();
      return null;
    } else if (name.equals("equals") && desc.equals("(Ljava/lang/Object;)Z")) {
      m.visitCode();
      m.visitVarInsn(ALOAD, 0);
      m.visitVarInsn(ALOAD, 1);
      Class clazz = helperClass != null ? helperClass : (helperClass = new FieldAccessorHelper[0].getClass().getComponentType());
      m.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(clazz), "equals", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)Z");
      m.visitInsn(IRETURN);
      m.visitMaxs(0, 0);
      m.visitEnd();
      return null;
    } else {
      return new FieldAccessRewriter(m, access, name, desc, context);
    }
  }

  static Class helperClass;
}
