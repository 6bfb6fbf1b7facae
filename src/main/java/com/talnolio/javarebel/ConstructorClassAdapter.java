/*
 * Rewrites the class whose instances are passed as Constructor arguments. toString, hashCode and
 * equals get new bodies that forward the receiver (and, for equals, the argument) to the matching
 * static ConstructorHelper method and return its result. Every other method is wrapped in a
 * ConstructorMethodAdapter that shares the same ClassMetadata.
 */
package com.talnolio.javarebel;

public class ConstructorClassAdapter extends ClassAdapter implements BytecodeTransformer {
  private final ClassMetadata context;

  public ConstructorClassAdapter(ClassVisitor cv, ClassMetadata context) {
    super(cv);
    this.context = context;
  }

  /**
   * Each replacement body is written completely, from visitCode to visitEnd, on the emitter for
   * the new method. Null is then returned instead of a visitor, so the original instructions of
   * that method are not passed on.
   */
  public MethodEmitter visitMethod(int access, String name, String desc, String signature, String exceptions[]) {
    MethodEmitter m = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("toString") && desc.equals("()Ljava/lang/String;")) {
      m.visitCode();
      m.visitVarInsn(ALOAD, 0);
      // ConstructorHelper.class is cached in the static field on first use; the component type of
      // a zero-length ConstructorHelper array is that class.
      Class clazz = helperClass != null ? helperClass : (helperClass = new ConstructorHelper[0].getClass().getComponentType());
      m.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(clazz), "toString", "(Ljava/lang/reflect/Constructor;)Ljava/lang/String;");
      m.visitInsn(ARETURN);
      m.visitMaxs(0, 0);
      m.visitEnd();
      return null;
    } else if (name.equals("hashCode") && desc.equals("()I")) {
      m.visitCode();
      m.visitVarInsn(ALOAD, 0);
      Class clazz = helperClass != null ? helperClass : (helperClass = new ConstructorHelper[0].getClass().getComponentType());
      m.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(clazz), "hashCode", "(Ljava/lang/reflect/Constructor;)I");
      m.visitInsn(IRETURN);
      m.visitMaxs(0, 0);
      m.visitEnd();
      return null;
    } else if (name.equals("equals") && desc.equals("(Ljava/lang/Object;)Z")) {
      m.visitCode();
      m.visitVarInsn(ALOAD, 0);
      m.visitVarInsn(ALOAD, 1);
      Class clazz = helperClass != null ? helperClass : (helperClass = new ConstructorHelper[0].getClass().getComponentType());
      m.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(clazz), "equals", "(Ljava/lang/reflect/Constructor;Ljava/lang/Object;)Z");
      m.visitInsn(IRETURN);
      m.visitMaxs(0, 0);
      m.visitEnd();
      return null;
    } else {
      return new ConstructorMethodAdapter(m, name, desc, context);
    }
  }

  static Class helperClass;
}
