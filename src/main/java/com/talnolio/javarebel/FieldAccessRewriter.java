/*
 * Method adapter for methods of java.lang.reflect.Field (local 0 is read as a Field), one instance
 * per method, choosing a rewrite by the method's name and descriptor. visitCode injects a prologue
 * that, once ClassTransformer's premain and active checks pass, routes reads, writes, annotation
 * lookups and modifier queries to FieldAccessorHelper or ModifierHelper and returns early, else
 * falling into the original body. visitInsn patches values just before the return instructions of
 * getDeclaringClass, getModifiers and getGenericType. For names in interceptedMethods, visitCode,
 * visitInsn and visitMaxs together bracket the body with AnnotationRuntime enter() and exit().
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class FieldAccessRewriter extends AbstractMethodAdapter implements BytecodeTransformer {
  /**
   * Name and descriptor of the method being rewritten; every choice below matches on both.
   */
  private String methodName;
  private String methodDescriptor;
  /**
   * Picks the getModifiers strategy: true rewrites the stored modifiers field in a visitCode
   * prologue, false adjusts the returned int at IRETURN in visitInsn.
   */
  private boolean hasRebelModifiers;
  /**
   * Emitter over the same delegate built from this method's access and descriptor, used where
   * argument slots, boxing, unboxing or the typed return depend on them.
   */
  private CodeBuilder fieldAccessEmitter;
  
  /**
   * Start of the protected range and the catch-all handler for intercepted methods, placed in
   * visitCode and visitMaxs respectively.
   */
  private Label enterLabel = new Label();
  private Label exitLabel = new Label();
  
  /**
   * Names that get the enter/exit bracket; only getGenericInfo is registered.
   */
  private static final Set interceptedMethods = new HashSet();
  /**
   * Lazily cached helper classes; X[].class.getComponentType() yields X.class, so threads that
   * race here store the same Class.
   */
  static Class enterExitClass;
  static Class modifierHelperClass;
  static Class fieldAccessorClass;
  static Class fieldClass;
  
  static {
    interceptedMethods.add("getGenericInfo");
  }

  /**
   * Constructor.
   * 
   * @param mv
   *            the delegate method emitter
   * @param name
   *            the name of the method
   * @param desc
   *            the descriptor of the method
   */
  public FieldAccessRewriter(MethodEmitter mv, int access, String name, String desc, ClassMetadata classMetadata) {
    super(mv);
    this.fieldAccessEmitter = new CodeBuilder(mv, access, name, desc);
    this.methodName = name;
    this.methodDescriptor = desc;
    // Both must hold: the visited class declares an int field named modifiers, and the feature
    // flag is on.
    this.hasRebelModifiers = (classMetadata.findField("modifiers", "I") != null && FeatureFlags.isModifiersRewriteEnabled());
  }

  public void visitCode() {
    super.visitCode();
    
    // inject runtime code check
    if(methodName.equals("get") && (methodDescriptor.equals("(Ljava/lang/Object;)Ljava/lang/Object;") || methodDescriptor.equals("(Ljava/lang/Object;I)Ljava/lang/Object;"))) {
      Label notActive = new Label();
      ClassTransformer.emitPremainCalledJump(this.fieldAccessEmitter, notActive);
      ClassTransformer.emitIsActiveJump(this.fieldAccessEmitter, notActive);

      mv.visitVarInsn(ALOAD, 0);
      mv.visitVarInsn(ALOAD, 1);
      // Accessibility is checked against the target before the version test, so it also happens
      // for unversioned fields.
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(fieldAccessorClass == null ? (fieldAccessorClass = FieldAccessorHelper[].class.getComponentType()) : fieldAccessorClass), "checkAndSetAccessibility", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)V");
      // Unversioned fields skip to the original body; versioned ones are read through
      // getValue(target, field), whose result is returned directly.
      emitVersionCheck(notActive);
      fieldAccessEmitter.loadArg(0);
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(fieldAccessorClass == null ? (fieldAccessorClass = FieldAccessorHelper[].class.getComponentType()) : fieldAccessorClass), "getValue", "(Ljava/lang/Object;Ljava/lang/reflect/Field;)Ljava/lang/Object;");
      mv.visitInsn(ARETURN);
      mv.visitLabel(notActive);
    }
    else if(methodName.equals("getBoolean") || methodName.equals("getByte") || methodName.equals("getChar")
        || methodName.equals("getShort")|| methodName.equals("getInt") || methodName.equals("getLong") || methodName.equals("getFloat") || methodName.equals("getDouble")) {
      Label notActive = new Label();
      ClassTransformer.emitPremainCalledJump(this.fieldAccessEmitter, notActive);
      ClassTransformer.emitIsActiveJump(this.fieldAccessEmitter, notActive);

      
      mv.visitVarInsn(ALOAD, 0);
      mv.visitVarInsn(ALOAD, 1);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(fieldAccessorClass == null ? (fieldAccessorClass = FieldAccessorHelper[].class.getComponentType()) : fieldAccessorClass), "checkAndSetAccessibility", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)V");
      emitVersionCheck(notActive);
      fieldAccessEmitter.loadArg(0);
      mv.visitVarInsn(ALOAD, 0);
      // pass the sort of the primitive return type, then unbox the returned wrapper
      fieldAccessEmitter.push(TypeDescriptor.getReturnType(methodDescriptor).getSort());
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(fieldAccessorClass == null ? (fieldAccessorClass = FieldAccessorHelper[].class.getComponentType()) : fieldAccessorClass), "getPrimitiveValue", "(Ljava/lang/Object;Ljava/lang/reflect/Field;I)Ljava/lang/Object;");
      // Example: getLong with descriptor (Ljava/lang/Object;)J pushes the long sort, and the
      // returned wrapper is unboxed to long and returned with the long return opcode.
      fieldAccessEmitter.unbox(TypeDescriptor.getReturnType(methodDescriptor));
      fieldAccessEmitter.returnValue();

      mv.visitLabel(notActive);
    }
    else if(methodName.equals("set") && (methodDescriptor.equals("(Ljava/lang/Object;Ljava/lang/Object;)V") || methodDescriptor.equals("(Ljava/lang/Object;Ljava/lang/Object;I)V"))) {
      Label notActive = new Label();
      ClassTransformer.emitPremainCalledJump(this.fieldAccessEmitter, notActive);
      ClassTransformer.emitIsActiveJump(this.fieldAccessEmitter, notActive);

      mv.visitVarInsn(ALOAD, 0);
      mv.visitVarInsn(ALOAD, 1);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(fieldAccessorClass == null ? (fieldAccessorClass = FieldAccessorHelper[].class.getComponentType()) : fieldAccessorClass), "checkAndSetAccessibility", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)V");
      emitVersionCheck(notActive);
      fieldAccessEmitter.loadArg(0);
      fieldAccessEmitter.loadArg(1);
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(fieldAccessorClass == null ? (fieldAccessorClass = FieldAccessorHelper[].class.getComponentType()) : fieldAccessorClass), "setValue", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/reflect/Field;)V");
      mv.visitInsn(RETURN);
      mv.visitLabel(notActive);
    }
    else if(methodName.equals("setBoolean") || methodName.equals("setByte") || methodName.equals("setChar")
        || methodName.equals("setShort") || methodName.equals("setInt") || methodName.equals("setLong")
        || methodName.equals("setFloat") || methodName.equals("setDouble")) {
      Label notActive = new Label();
      ClassTransformer.emitPremainCalledJump(this.fieldAccessEmitter, notActive);
      ClassTransformer.emitIsActiveJump(this.fieldAccessEmitter, notActive);
      
      mv.visitVarInsn(ALOAD, 0);
      mv.visitVarInsn(ALOAD, 1);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(fieldAccessorClass == null ? (fieldAccessorClass = FieldAccessorHelper[].class.getComponentType()) : fieldAccessorClass), "checkAndSetAccessibility", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)V");
      emitVersionCheck(notActive);
      // Example: setDouble(Object, double) loads the target, then the two-slot double, which is
      // boxed to a Double before the field is pushed for setValue.
      fieldAccessEmitter.loadArg(0);
      fieldAccessEmitter.loadArg(1);
      // box the primitive value argument
      fieldAccessEmitter.box(TypeDescriptor.getArgumentTypes(methodDescriptor)[1]);
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(fieldAccessorClass == null ? (fieldAccessorClass = FieldAccessorHelper[].class.getComponentType()) : fieldAccessorClass), "setValue", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/reflect/Field;)V");
      mv.visitInsn(RETURN);
      mv.visitLabel(notActive);
    }
    else if(methodName.equals("getAnnotation")) {
      Label notActive = new Label();
      ClassTransformer.emitPremainCalledJump(this.fieldAccessEmitter, notActive);
      ClassTransformer.emitIsActiveJump(this.fieldAccessEmitter, notActive);
      
      mv.visitVarInsn(ALOAD, 0);
      mv.visitVarInsn(ALOAD, 1);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(fieldAccessorClass == null ? (fieldAccessorClass = FieldAccessorHelper[].class.getComponentType()) : fieldAccessorClass), "getAnnotation", "(Ljava/lang/reflect/Field;Ljava/lang/Class;)Ljava/lang/annotation/Annotation;");
      mv.visitInsn(ARETURN);
      mv.visitLabel(notActive);
    }
    else if(methodName.equals("getDeclaredAnnotations")) {
      Label notActive = new Label();
      ClassTransformer.emitPremainCalledJump(this.fieldAccessEmitter, notActive);
      ClassTransformer.emitIsActiveJump(this.fieldAccessEmitter, notActive);
      
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(fieldAccessorClass == null ? (fieldAccessorClass= FieldAccessorHelper[].class.getComponentType()) : fieldAccessorClass), "getDeclaredAnnotations", "(Ljava/lang/reflect/Field;)[Ljava/lang/annotation/Annotation;");
      mv.visitInsn(ARETURN);
      mv.visitLabel(notActive);
    }
    else if(methodName.equals("getModifiers") && methodDescriptor.equals("()I") && hasRebelModifiers) {
      Label skip = new Label();
      Label skipReal = new Label();
      ClassTransformer.emitPremainCalledJump(this.mv, skip);
      ClassTransformer.emitIsActiveJump(this.mv, skipReal);

      mv.visitVarInsn(ALOAD, 0);

      mv.visitFieldInsn(GETFIELD, TypeDescriptor.getInternalName(fieldClass == null ? (fieldClass = Field[].class.getComponentType()) : fieldClass), "modifiers", "I");
      // When modifersNeedUpdate returns false (0), IFEQ jumps straight to skipReal without
      // recomputing.
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(modifierHelperClass == null ? (modifierHelperClass = ModifierHelper[].class.getComponentType()) : modifierHelperClass), "modifersNeedUpdate", "(I)Z");

      mv.visitJumpInsn(IFEQ, skipReal);

      // Stores getRebelModifiers(oldModifiers, this) back into this.modifiers, so later calls see
      // the recomputed value.
      mv.visitVarInsn(ALOAD, 0);
      mv.visitVarInsn(ALOAD, 0);
      mv.visitFieldInsn(GETFIELD, TypeDescriptor.getInternalName(fieldClass == null ? (fieldClass = Field[].class.getComponentType()) : fieldClass), "modifiers", "I");
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(modifierHelperClass == null ? (modifierHelperClass = ModifierHelper[].class.getComponentType()) : modifierHelperClass), "getRebelModifiers", "(ILjava/lang/reflect/Field;)I");
      mv.visitFieldInsn(PUTFIELD, TypeDescriptor.getInternalName(fieldClass == null ? (fieldClass = Field[].class.getComponentType()) : fieldClass), "modifiers", "I");

      // With a non-null root, the fresh value is copied into root.modifiers too, keeping both in
      // step.
      mv.visitVarInsn(ALOAD, 0);
      mv.visitFieldInsn(GETFIELD, TypeDescriptor.getInternalName(fieldClass == null ? (fieldClass = Field[].class.getComponentType()) : fieldClass), "root", "Ljava/lang/reflect/Field;");
      mv.visitJumpInsn(IFNULL, skipReal);
      mv.visitVarInsn(ALOAD, 0);
      mv.visitFieldInsn(GETFIELD, TypeDescriptor.getInternalName(fieldClass == null ? (fieldClass = Field[].class.getComponentType()) : fieldClass), "root", "Ljava/lang/reflect/Field;");
      mv.visitVarInsn(ALOAD, 0);
      mv.visitFieldInsn(GETFIELD, TypeDescriptor.getInternalName(fieldClass == null ? (fieldClass = Field[].class.getComponentType()) : fieldClass), "modifiers", "I");
      mv.visitFieldInsn(PUTFIELD, TypeDescriptor.getInternalName(fieldClass == null ? (fieldClass = Field[].class.getComponentType()) : fieldClass), "modifiers", "I");

      // Every path that reaches this label returns getRealModifiers(modifiers); the original body
      // is reached only through skip.
      mv.visitLabel(skipReal);
      mv.visitVarInsn(ALOAD, 0);
      mv.visitFieldInsn(GETFIELD, TypeDescriptor.getInternalName(fieldClass == null ? (fieldClass = Field[].class.getComponentType()) : fieldClass), "modifiers", "I");
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(modifierHelperClass == null ? (modifierHelperClass = ModifierHelper[].class.getComponentType()) : modifierHelperClass), "getRealModifiers", "(I)I");
      mv.visitInsn(IRETURN);

      mv.visitLabel(skip);
    }
    else if(RebelFeatures.isSupported() && this.methodName.equals("getGenericSignature") && this.methodDescriptor.equals("()Ljava/lang/String;")) {
      Label skip = new Label();
      ClassTransformer.emitPremainCalledJump(this.mv, skip);
      
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(fieldAccessorClass == null ? (fieldAccessorClass = FieldAccessorHelper[].class.getComponentType()) : fieldAccessorClass), "getGenericSignature", "(Ljava/lang/reflect/Field;)Ljava/lang/String;");
      // DUP keeps one copy for ARETURN while isValidGenericSignature consumes the other and IFEQ
      // consumes the boolean.
      mv.visitInsn(DUP);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(fieldAccessorClass == null ? (fieldAccessorClass = FieldAccessorHelper[].class.getComponentType()) : fieldAccessorClass), "isValidGenericSignature", "(Ljava/lang/String;)Z");
      Label notValid = new Label();
      mv.visitJumpInsn(IFEQ,notValid);
      mv.visitInsn(ARETURN); //this returns generic info from field, actually valid
      mv.visitLabel(notValid);
      //remove string from stack
      mv.visitInsn(POP);

      // After the POP the stack is empty again, so the original body runs as if nothing had been
      // injected.
      mv.visitLabel(skip);
    }
    else if(interceptedMethods.contains(methodName)) {
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(enterExitClass == null ? (enterExitClass = AnnotationRuntime[].class.getComponentType()) : enterExitClass), "enter", "()V");
      
      mv.visitLabel(enterLabel);
    }
  }

  /**
   * Runs for every zero-operand instruction, so each matching return site gets its own patch,
   * emitted before the return while the original value is still on the stack.
   */
  public void visitInsn(int opcode) {
    // On the skip path the original Class stays on the stack; otherwise the helper takes
    // (original, this) and its result replaces it, so both paths reach ARETURN with one Class.
    if(opcode == ARETURN && methodName.equals("getDeclaringClass") && methodDescriptor.equals("()Ljava/lang/Class;")) {
      Label skipStart = new Label();
      ClassTransformer.emitPremainCalledJump(this.fieldAccessEmitter, skipStart);
      ClassTransformer.emitIsActiveJump(this.mv, skipStart);
      
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(fieldAccessorClass == null ? (fieldAccessorClass = FieldAccessorHelper[].class.getComponentType()) : fieldAccessorClass), "getDeclaringClass", "(Ljava/lang/Class;Ljava/lang/reflect/Field;)Ljava/lang/Class;");

      mv.visitLabel(skipStart);
    }
    else if(opcode == IRETURN && methodName.equals("getModifiers") && methodDescriptor.equals("()I") && !hasRebelModifiers) {
      Label skipStart = new Label();
      ClassTransformer.emitPremainCalledJump(this.fieldAccessEmitter, skipStart);
      ClassTransformer.emitIsActiveJump(this.fieldAccessEmitter, skipStart);
      
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(fieldAccessorClass == null ? (fieldAccessorClass = FieldAccessorHelper[].class.getComponentType()) : fieldAccessorClass), "getModifiers", "(ILjava/lang/reflect/Field;)I");
      mv.visitJumpInsn(GOTO, skipStart);
      
      mv.visitLabel(skipStart);
    }
    // Same replacement pattern for getGenericType, with the original Type handed to the helper.
    if(opcode == ARETURN && methodName.equals("getGenericType") && methodDescriptor.equals("()Ljava/lang/reflect/Type;")) {
      Label skipStart = new Label();
      ClassTransformer.emitPremainCalledJump(this.fieldAccessEmitter, skipStart);
      ClassTransformer.emitIsActiveJump(this.mv, skipStart);
      
      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(fieldAccessorClass == null ? (fieldAccessorClass = FieldAccessorHelper[].class.getComponentType()) : fieldAccessorClass), "getGenericType", "(Ljava/lang/reflect/Type;Ljava/lang/reflect/Field;)Ljava/lang/reflect/Type;");

      mv.visitLabel(skipStart);
    }
    else if(opcode == ARETURN && interceptedMethods.contains(methodName)) {
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(enterExitClass == null ? (enterExitClass = AnnotationRuntime[].class.getComponentType()) : enterExitClass), "exit", "()V");
    }
    super.visitInsn(opcode);
  }

  /**
   * visitMaxs runs after the body, so the handler lands at the end where no normal path falls into
   * it.
   */
  public void visitMaxs(int maxStack, int maxLocals) {
    if(interceptedMethods.contains(methodName)) {
      // exception handler: call exit() and rethrow
      mv.visitLabel(exitLabel);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(enterExitClass == null ? (enterExitClass = AnnotationRuntime[].class.getComponentType()) : enterExitClass), "exit", "()V");
      mv.visitInsn(ATHROW);
      // A null type catches every throwable raised between enterLabel and exitLabel, so exit()
      // also runs when the body throws.
      mv.visitTryCatchBlock(enterLabel, exitLabel, exitLabel, null);
    }
    super.visitMaxs(maxStack, maxLocals);
  }
  
  /**
   * Emits isVersioned(this) and jumps to skip when it is false; callers pass notActive, so
   * unversioned fields keep the original behavior.
   */
  private void emitVersionCheck(Label skip) {
    mv.visitVarInsn(ALOAD, 0);
    mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(fieldAccessorClass == null ? (fieldAccessorClass = FieldAccessorHelper[].class.getComponentType()) : fieldAccessorClass), "isVersioned", "(Ljava/lang/reflect/Field;)Z");
    mv.visitJumpInsn(IFEQ, skip);
  }

}
