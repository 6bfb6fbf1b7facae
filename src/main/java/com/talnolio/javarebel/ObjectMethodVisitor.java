/*
 * Class adapter that replaces the bodies of toString, hashCode and equals with one static
 * MethodHolder call, passing the receiver as a java.lang.reflect.Method (plus the argument for
 * equals) and returning the helper's result. Each other method goes to a
 * ReflectionMethodTransformer built with the class metadata.
 */
package com.talnolio.javarebel;

public class ObjectMethodVisitor extends ClassAdapter implements BytecodeTransformer {
  private final ClassMetadata classMetadata;
  /**
   * Lazily cached MethodHolder class; the component type of MethodHolder[] is MethodHolder itself.
   */
  static Class objectMethodHelperClass;
  
  public ObjectMethodVisitor(ClassVisitor cv, ClassMetadata meta) {
    super(cv);
    this.classMetadata = meta;
  }

  @Override
  public MethodEmitter visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodEmitter m = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("toString") && desc.equals("()Ljava/lang/String;")) {
      // The whole new body is emitted on the delegate here, then null is returned instead of an
      // emitter for the original instructions.
      m.visitCode();
      m.visitVarInsn(ALOAD, 0);
      m.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(objectMethodHelperClass == null ? (objectMethodHelperClass = MethodHolder[].class.getComponentType()) : objectMethodHelperClass), "toString", "(Ljava/lang/reflect/Method;)Ljava/lang/String;");
      m.visitInsn(ARETURN);
      m.visitMaxs(0,0);
      m.visitEnd();
      return null;
    }
    else if (name.equals("hashCode") && desc.equals("()I")) {
      m.visitCode();
      m.visitVarInsn(ALOAD, 0);
      m.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(objectMethodHelperClass == null ? (objectMethodHelperClass = MethodHolder[].class.getComponentType()) : objectMethodHelperClass), "hashCode", "(Ljava/lang/reflect/Method;)I");
      m.visitInsn(IRETURN);
      m.visitMaxs(0,0);
      m.visitEnd();
      return null;
    }
    else if (name.equals("equals") && desc.equals("(Ljava/lang/Object;)Z")) {
      m.visitCode();
      m.visitVarInsn(ALOAD, 0);
      m.visitVarInsn(ALOAD, 1);
      m.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(objectMethodHelperClass == null ? (objectMethodHelperClass = MethodHolder[].class.getComponentType()) : objectMethodHelperClass), "equals", "(Ljava/lang/reflect/Method;Ljava/lang/Object;)Z");
      m.visitInsn(IRETURN);
      m.visitMaxs(0,0);
      m.visitEnd();
      return null;
    }
    else {
      // This includes overloads whose descriptors differ from the three matched above.
      return new ReflectionMethodTransformer(m, name, desc, this.classMetadata);
    }
  }

}
