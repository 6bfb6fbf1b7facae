/*
 * Injects bytecode into the methods of the reflection Constructor class, using one adapter per
 * method, chosen by name and descriptor. visitCode adds prologues that, when the ClassTransformer
 * guard jumps fall through, hand the call to a static ConstructorHelper or ModifierHelper method
 * and return its result; when a guard jumps, the original body runs instead. visitInsn filters the
 * value at each return site through a helper. For names in wrappedMethods, visitCode, visitInsn
 * and visitMaxs together bracket the body with AnnotationRuntime enter and exit calls, including
 * on exceptional exit.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Set;

public class ConstructorMethodAdapter extends AbstractMethodAdapter implements BytecodeTransformer {
  private String methodName;
  private String methodDesc;
  private boolean modifiersAware;
  /**
   * These labels are used only for wrapped methods: startLabel is placed after the enter call, and
   * endLabel becomes the catch-all handler in visitMaxs. Each adapter serves one method, so the
   * labels never span two methods.
   */
  private Label startLabel = new Label();
  private Label endLabel = new Label();

  public ConstructorMethodAdapter(MethodEmitter mv, String methodName, String methodDesc, ClassMetadata meta) {
    super(mv);
    this.methodName = methodName;
    this.methodDesc = methodDesc;
    // True only when the transformed class declares an int field named "modifiers" and
    // FeatureFlags.isEnabled(). It decides which getModifiers path applies: the field rewrite in
    // visitCode when true, the return filter in visitInsn when false. Exactly one of them is used.
    modifiersAware = meta.findField("modifiers", "I") != null && FeatureFlags.isEnabled();
  }

  @Override
  public void visitCode() {
    super.visitCode();

    // Both newInstance descriptors are matched. For the two-argument form, only slot 1 (the
    // Object[]) reaches the helper; the int argument is not forwarded.
    if (methodName.equals("newInstance") && (methodDesc.equals("([Ljava/lang/Object;)Ljava/lang/Object;") ||
      methodDesc.equals("([Ljava/lang/Object;I)Ljava/lang/Object;")))
    {
      // The guards jump to start, which is placed after the injected return, so a taken jump skips
      // the helper and runs the original body.
      Label start = new Label();
      ClassTransformer.emitPremainCalledJump(mv, start);
      ClassTransformer.emitIsActiveJump(mv, start);

      mv.visitVarInsn(ALOAD, 0);
      Class clazz = reflectHelperClass != null ? reflectHelperClass : (reflectHelperClass = new ConstructorHelper[0].getClass().getComponentType());
      // Accessibility is checked before the version test, so it also happens for constructors that
      // turn out to be unversioned and then take the original path.
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(clazz), "checkAndSetAccessibility", "(Ljava/lang/reflect/Constructor;)V");
      emitVersionCheck(start);

      mv.visitVarInsn(ALOAD, 0);
      mv.visitVarInsn(ALOAD, 1);
      clazz = reflectHelperClass != null ? reflectHelperClass : (reflectHelperClass = new ConstructorHelper[0].getClass().getComponentType());
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(clazz), "newInstance", "(Ljava/lang/reflect/Constructor;[Ljava/lang/Object;)Ljava/lang/Object;");
      mv.visitInsn(ARETURN);

      mv.visitLabel(start);
    } else if (methodName.equals("getAnnotation")) {
      Label start = new Label();
      ClassTransformer.emitPremainCalledJump(mv, start);
      ClassTransformer.emitIsActiveJump(mv, start);

      mv.visitVarInsn(ALOAD, 0);
      mv.visitVarInsn(ALOAD, 1);
      Class clazz = reflectHelperClass != null ? reflectHelperClass : (reflectHelperClass = new ConstructorHelper[0].getClass().getComponentType());
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(clazz), "getAnnotation", "(Ljava/lang/reflect/Constructor;Ljava/lang/Class;)Ljava/lang/annotation/Annotation;");
      mv.visitInsn(ARETURN);

      mv.visitLabel(start);
    } else if (methodName.equals("getDeclaredAnnotations")) {
      Label start = new Label();
      ClassTransformer.emitPremainCalledJump(mv, start);
      ClassTransformer.emitIsActiveJump(mv, start);

      mv.visitVarInsn(ALOAD, 0);
      Class clazz = reflectHelperClass != null ? reflectHelperClass : (reflectHelperClass = new ConstructorHelper[0].getClass().getComponentType());
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(clazz), "getDeclaredAnnotations", "(Ljava/lang/reflect/Constructor;)[Ljava/lang/annotation/Annotation;");
      mv.visitInsn(ARETURN);

      mv.visitLabel(start);
    } else if (methodName.equals("getParameterAnnotations")) {
      Label start = new Label();
      ClassTransformer.emitPremainCalledJump(mv, start);
      ClassTransformer.emitIsActiveJump(mv, start);

      mv.visitVarInsn(ALOAD, 0);
      Class clazz = reflectHelperClass != null ? reflectHelperClass : (reflectHelperClass = new ConstructorHelper[0].getClass().getComponentType());
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(clazz), "getParameterAnnotations", "(Ljava/lang/reflect/Constructor;)[[Ljava/lang/annotation/Annotation;");
      mv.visitInsn(ARETURN);

      mv.visitLabel(start);
    } else if (methodName.equals("getModifiers") && methodDesc.equals("()I") && modifiersAware) {
      Label start = new Label();
      Label skipRebelWorkaround = new Label();
      ClassTransformer.emitPremainCalledJump(mv, start);
      ClassTransformer.emitIsActiveJump(mv, skipRebelWorkaround);

      mv.visitVarInsn(ALOAD, 0);
      mv.visitFieldInsn(GETFIELD, TypeDescriptor.getInternalName(constructorClass != null ? constructorClass : (constructorClass = new Constructor[0].getClass().getComponentType())), "modifiers", "I");
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(modifiersHelperClass != null ? modifiersHelperClass : (modifiersHelperClass = new ModifierHelper[0].getClass().getComponentType())), "modifersNeedUpdate", "(I)Z");
      mv.visitJumpInsn(IFEQ, skipRebelWorkaround);

      // The stack runs this, this, modifiers, this. getRebelModifiers consumes the int and the
      // Constructor, which leaves this and the new int for PUTFIELD to store back into
      // this.modifiers.
      mv.visitVarInsn(ALOAD, 0);
      mv.visitVarInsn(ALOAD, 0);
      mv.visitFieldInsn(GETFIELD, TypeDescriptor.getInternalName(constructorClass != null ? constructorClass : (constructorClass = new Constructor[0].getClass().getComponentType())), "modifiers", "I");
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(modifiersHelperClass != null ? modifiersHelperClass : (modifiersHelperClass = new ModifierHelper[0].getClass().getComponentType())), "getRebelModifiers", "(ILjava/lang/reflect/Constructor;)I");
      mv.visitFieldInsn(PUTFIELD, TypeDescriptor.getInternalName(constructorClass != null ? constructorClass : (constructorClass = new Constructor[0].getClass().getComponentType())), "modifiers", "I");

      // copy the updated modifiers to the root constructor, if there is one
      mv.visitVarInsn(ALOAD, 0);
      mv.visitFieldInsn(GETFIELD, TypeDescriptor.getInternalName(constructorClass != null ? constructorClass : (constructorClass = new Constructor[0].getClass().getComponentType())), "root", "Ljava/lang/reflect/Constructor;");
      // A null root jumps straight to the shared return, which then reads this object's updated
      // field.
      mv.visitJumpInsn(IFNULL, skipRebelWorkaround);

      mv.visitVarInsn(ALOAD, 0);
      mv.visitFieldInsn(GETFIELD, TypeDescriptor.getInternalName(constructorClass != null ? constructorClass : (constructorClass = new Constructor[0].getClass().getComponentType())), "root", "Ljava/lang/reflect/Constructor;");
      mv.visitVarInsn(ALOAD, 0);
      mv.visitFieldInsn(GETFIELD, TypeDescriptor.getInternalName(constructorClass != null ? constructorClass : (constructorClass = new Constructor[0].getClass().getComponentType())), "modifiers", "I");
      mv.visitFieldInsn(PUTFIELD, TypeDescriptor.getInternalName(constructorClass != null ? constructorClass : (constructorClass = new Constructor[0].getClass().getComponentType())), "modifiers", "I");

      // Every path except the premain jump meets here. The current field value, updated or not, is
      // filtered through getRealModifiers and returned, so the original getModifiers body is
      // reached only through start.
      mv.visitLabel(skipRebelWorkaround);
      mv.visitVarInsn(ALOAD, 0);
      mv.visitFieldInsn(GETFIELD, TypeDescriptor.getInternalName(constructorClass != null ? constructorClass : (constructorClass = new Constructor[0].getClass().getComponentType())), "modifiers", "I");
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(modifiersHelperClass != null ? modifiersHelperClass : (modifiersHelperClass = new ModifierHelper[0].getClass().getComponentType())), "getRealModifiers", "(I)I");
      mv.visitInsn(IRETURN);

      mv.visitLabel(start);
    } else if (methodName.equals("getExceptionTypes")) {
      Label start = new Label();
      ClassTransformer.emitPremainCalledJump(mv, start);
      ClassTransformer.emitIsActiveJump(mv, start);

      mv.visitVarInsn(ALOAD, 0);
      Class clazz = reflectHelperClass != null ? reflectHelperClass : (reflectHelperClass = new ConstructorHelper[0].getClass().getComponentType());
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(clazz), "getExceptionTypes", "(Ljava/lang/reflect/Constructor;)[Ljava/lang/Class;");
      mv.visitInsn(ARETURN);

      mv.visitLabel(start);
    } else if (wrappedMethods.contains(methodName)) {
      Class clazz = enterExitClass != null ? enterExitClass : (enterExitClass = new AnnotationRuntime[0].getClass().getComponentType());
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(clazz), "enter", "()V");
      mv.visitLabel(startLabel);
    }
  }

  @Override
  public void visitInsn(int opcode) {
    // At each return site, the value to be returned is already on the stack. The guards jump to
    // end and leave it there. Otherwise the receiver is pushed, and the helper takes (value, this)
    // and leaves a replacement value. On both paths exactly one value reaches the return that
    // super.visitInsn emits, and every matching return in the method is filtered.
    if (opcode == ARETURN && methodName.equals("getDeclaringClass") && methodDesc.equals("()Ljava/lang/Class;")) {
      Label end = new Label();
      ClassTransformer.emitPremainCalledJump(mv, end);
      ClassTransformer.emitIsActiveJump(mv, end);

      mv.visitVarInsn(ALOAD, 0);
      Class clazz = reflectHelperClass != null ? reflectHelperClass : (reflectHelperClass = new ConstructorHelper[0].getClass().getComponentType());
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(clazz), "getDeclaringClass", "(Ljava/lang/Class;Ljava/lang/reflect/Constructor;)Ljava/lang/Class;");

      mv.visitLabel(end);
    } else if (opcode == IRETURN && methodName.equals("getModifiers") && methodDesc.equals("()I") && !modifiersAware) {
      Label end = new Label();
      ClassTransformer.emitPremainCalledJump(mv, end);
      ClassTransformer.emitIsActiveJump(mv, end);

      mv.visitVarInsn(ALOAD, 0);
      Class clazz = reflectHelperClass != null ? reflectHelperClass : (reflectHelperClass = new ConstructorHelper[0].getClass().getComponentType());
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(clazz), "getModifiers", "(ILjava/lang/reflect/Constructor;)I");

      mv.visitLabel(end);
    } else if (opcode == ARETURN && methodName.equals("getGenericParameterTypes") && methodDesc.equals("()[Ljava/lang/reflect/Type;")) {
      Label end = new Label();
      ClassTransformer.emitPremainCalledJump(mv, end);
      ClassTransformer.emitIsActiveJump(mv, end);

      mv.visitVarInsn(ALOAD, 0);
      Class clazz = reflectHelperClass != null ? reflectHelperClass : (reflectHelperClass = new ConstructorHelper[0].getClass().getComponentType());
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(clazz), "getGenericParameterTypes", "([Ljava/lang/reflect/Type;Ljava/lang/reflect/Constructor;)[Ljava/lang/reflect/Type;");

      mv.visitLabel(end);
    } else if (opcode == ARETURN && methodName.equals("getTypeParameters") && methodDesc.equals("()[Ljava/lang/reflect/TypeVariable;") ) {
      Label end = new Label();
      ClassTransformer.emitPremainCalledJump(mv, end);
      ClassTransformer.emitIsActiveJump(mv, end);

      mv.visitVarInsn(ALOAD, 0);
      Class clazz = reflectHelperClass != null ? reflectHelperClass : (reflectHelperClass = new ConstructorHelper[0].getClass().getComponentType());
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(clazz), "getTypeParameters", "([Ljava/lang/reflect/TypeVariable;Ljava/lang/reflect/Constructor;)[Ljava/lang/reflect/TypeVariable;");

      mv.visitLabel(end);
    } else if (RebelFeatures.isSupported() && opcode == ARETURN && methodName.equals("getSignature") && methodDesc.equals("()Ljava/lang/String;")) {
      Label end = new Label();
      ClassTransformer.emitPremainCalledJump(mv, end);

      mv.visitVarInsn(ALOAD, 0);
      Class clazz = reflectHelperClass != null ? reflectHelperClass : (reflectHelperClass = new ConstructorHelper[0].getClass().getComponentType());

      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(clazz), "getGenericSignature", "(Ljava/lang/String;Ljava/lang/reflect/Constructor;)Ljava/lang/String;");
      mv.visitLabel(end);
    } else if (opcode == ARETURN && wrappedMethods.contains(methodName)) {
      Class clazz = enterExitClass != null ? enterExitClass : (enterExitClass = new AnnotationRuntime[0].getClass().getComponentType());
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(clazz), "exit", "()V");
    }
    super.visitInsn(opcode);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // The handler is appended after the body. endLabel marks it, exit balances enter, and ATHROW
    // rethrows the caught throwable that is still on the stack. A null catch type makes the range
    // from startLabel to endLabel catch everything.
    if (wrappedMethods.contains(methodName)) {
      mv.visitLabel(endLabel);
      Class clazz = enterExitClass != null ? enterExitClass : (enterExitClass = new AnnotationRuntime[0].getClass().getComponentType());
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(clazz), "exit", "()V");
      mv.visitInsn(ATHROW);
      mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
    }
    super.visitMaxs(maxStack, maxLocals);
  }

  /**
   * Tests ConstructorHelper.isVersioned on the receiver. IFEQ jumps to notVersioned when it
   * returns false, so only versioned constructors continue to the code emitted after this check.
   */
  private void emitVersionCheck(Label notVersioned) {
    mv.visitVarInsn(ALOAD, 0);
    Class clazz = reflectHelperClass != null ? reflectHelperClass : (reflectHelperClass = new ConstructorHelper[0].getClass().getComponentType());
    mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(clazz), "isVersioned", "(Ljava/lang/reflect/Constructor;)Z");
    mv.visitJumpInsn(IFEQ, notVersioned);
  }

  /**
   * Holds the names whose bodies get the enter/exit bracket. Names are matched alone, so any
   * descriptor counts; only getGenericInfo is listed.
   */
  private static final Set wrappedMethods = new HashSet();
  static {
    wrappedMethods.add("getGenericInfo");
  }

  /**
   * These Class caches are filled on first use with the empty-array component-type idiom and are
   * shared by all adapter instances. constructorClass is the owner for the modifiers and root
   * field accesses.
   */
  static Class constructorClass, reflectHelperClass, enterExitClass, modifiersHelperClass;
}
