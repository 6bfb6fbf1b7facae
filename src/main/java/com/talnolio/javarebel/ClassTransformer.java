/*
 * Shared static helpers for class transformers: access-flag arithmetic on class-file modifiers,
 * emitters of small bytecode sequences, and the pipeline that runs a ClassTransformerCallback
 * between an ASM reader and writer. The public transform entry points funnel into
 * transformReaders, which picks writer and reader flags from the class's major version and the
 * running JVM. acceptAndWrite then inserts an optional checking visitor and wraps size-limit
 * errors with the class name. The emitters work by stack contract: selector calls expect an
 * Object[] of arguments on top, which emitArgumentArray builds and the array-unpacking helpers
 * take apart.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;

import org.objectweb.asm.Type;

/**
 * Simple functionality shared by multiple transformers. 
 */
public abstract class ClassTransformer implements ClassBytesTransformer, BytecodeTransformer {

  /**
   * Used only to dump the class bytes when defining a class fails with ClassFormatError.
   */
  private static final AgentLog log = AgentLog.getInstance("Core");
  /**
   * Highest class-file version the running JVM accepts, fixed once at class initialization;
   * checkClassVersion compares against it.
   */
  private static final int maxClassVersion = targetMajorVersion();

  /**
   * Tests the JavaVersion flags from 1.4 upward and the first true one wins; a JVM matching none
   * of them is treated as Java 8.
   */
  private static int targetMajorVersion() {
    if (JavaVersion.isJava14) {
      return V1_4;
    } else if (JavaVersion.isJava5) {
      return V1_5;
    } else if (JavaVersion.isJava6) {
      return V1_6;
    } else if (JavaVersion.isJava7) {
      return V1_7;
    } else {
      return V1_8;
    }
  }

  /**
   * Compares major versions of the specified major class versions and returns true if major version is greater or equal to the minimal version.
   * 
   * @param minVersion - minimal major version.
   * @param version - major version to compare.
   * @return true if major version is greater or equal to the minimal version.
   */
  private static boolean isVersionAtLeast(int minVersion, int version) {
    // The mask keeps the low 16 bits, where a value from readMajorVersion holds the major version,
    // and drops the minor version in the high half; e.g. 0x0003002D (minor 3, major 45) compares
    // as 45.
    if ((version & 0x0FFFF) >= (minVersion & 0x0FFFF)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks if the major version is at least the one of Java 5.
   * 
   * @param version - major version to check.
   * @return true if the major version is at least the one of Java 5.
   */
  public static boolean isJava5Compatible(int version) {
    return isVersionAtLeast(V1_5, version);
  }

  /**
   * Checks if the major version is at least the one of Java 7.
   * 
   * @param version - major version to check.
   * @return true if the major version is at least the one of Java 7.
   */
  public static boolean isJava7Compatible(int version) {
    return isVersionAtLeast(V1_7, version);
  }

  /**
   * Reads major version of the given class bytecode and checks if its version is compatible with the underlying JVM.
   * 
   * @param bytes - class bytecode to check.
   */
  public static void checkClassVersion(byte[] bytes) {
    // Rejects classes newer than the JVM: with maxClassVersion 50 (Java 6) and a class of major
    // 51, isVersionAtLeast(51, 50) is false and the error is thrown.
    int major = readMajorVersion(new ClassReader(bytes)) & 0x0FFFF;
    if (!isVersionAtLeast(major, maxClassVersion)) {
      throw new UnsupportedClassVersionError("Unsupported major version " + major);
    }
  }

  public static byte[] getClassBytes(Class theClass) {
    // Turns the binary name into a resource path, e.g. "a.b.C$D" becomes "a/b/C$D.class".
    return readResourceBytes(theClass.getName().replace('.', '/') + ".class");
  }

  private static byte[] readResourceBytes(String resourceName) {
    // Looks only in the system class loader, whatever loader defined the class, so classes from
    // other loaders yield null here.
    InputStream classInput = ClassLoader.getSystemResourceAsStream(resourceName);
    if (classInput == null) {
      return null;
    }
    return StreamUtil.readBytes(new BufferedInputStream(classInput));
  }

  /**
   * Changes the specified access modifiers to public.
   * 
   * @param modifiers - modifiers to change.
   * @return changed access modifiers.
   */
  public static int toPublicAccess(int modifiers) {
    // Each XOR runs only after its bit is found set, so it clears the bit; an unguarded XOR would
    // set it when absent. Example: private static (0x000A) becomes public static (0x0009).
    if ((modifiers & ACC_PRIVATE) != 0) {
      modifiers ^= ACC_PRIVATE;
    }
    if ((modifiers & ACC_PROTECTED) != 0) {
      modifiers ^= ACC_PROTECTED;
    }
    modifiers |= ACC_PUBLIC;
    return modifiers;
  }

  /**
   * Removes private access and makes non-public modifiers protected.
   * 
   * @param modifiers - modifiers to change.
   * @return changed access modifiers.
   */
  public static int toProtectedAccess(int modifiers) {
    // Example: package-private (0) becomes protected (0x0004), private becomes protected, and
    // public stays public without gaining protected.
    if ((modifiers & ACC_PRIVATE) != 0) {
      modifiers ^= ACC_PRIVATE;
    }
    if ((modifiers & ACC_PUBLIC) == 0) {
      modifiers |= ACC_PROTECTED;
    }
    return modifiers;
  }

  /**
   * Removes the final modifier from the modifiers.
   * 
   * @param modifiers - modifiers to change.
   * @return changed access modifiers.
   */
  public static int removeFinal(int modifiers) {
    if ((modifiers & ACC_FINAL) != 0) {
      modifiers ^= ACC_FINAL;
    }
    return modifiers;
  }

  /**
   * Removes the abstract modifier from the modifiers.
   * 
   * @param modifiers - modifiers to change.
   * @return changed access modifiers.
   */
  public static int removeAbstract(int modifiers) {
    if ((modifiers & ACC_ABSTRACT) != 0) {
      modifiers ^= ACC_ABSTRACT;
    }
    return modifiers;
  }

  /**
   * Normalizes the access of a method: drops the synchronized, abstract, native and final
   * modifiers, turns protected into public and marks synthetic methods.
   * 
   * @param modifiers - modifiers of the method.
   * @param synthetic - is <code>true</code> if method is synthetic. 
   * @return normalized method access.
   */
  public static int normalizeModifiers(int modifiers, boolean synthetic) {
    // Private and package-private visibility are kept; only protected is widened. Example:
    // protected final synchronized (0x0034) becomes public (0x0001).
    if ((modifiers & ACC_SYNCHRONIZED) != 0) {
      modifiers ^= ACC_SYNCHRONIZED;
    }
    if ((modifiers & ACC_ABSTRACT) != 0) {
      modifiers ^= ACC_ABSTRACT;
    }
    if ((modifiers & ACC_NATIVE) != 0) {
      modifiers ^= ACC_NATIVE;
    }
    if ((modifiers & ACC_FINAL) != 0) {
      modifiers ^= ACC_FINAL;
    }
    if ((modifiers & ACC_PROTECTED) != 0) {
      modifiers ^= ACC_PROTECTED;
      modifiers |= ACC_PUBLIC;
    }
    if (synthetic) {
      modifiers |= ACC_SYNTHETIC;
    }
    return modifiers;
  }

  /**
   * Checks package-private visibility of the method.
   * 
   * @param modifiers - modifiers of the method.
   * @return <code>true</code> if method is package private.
   */
  public static boolean isPackagePrivate(int modifiers) {
    // The reflect Modifier bits share the class-file flag values, so raw ASM access flags can be
    // passed here.
    return !Modifier.isPrivate(modifiers) && !Modifier.isProtected(modifiers) && !Modifier.isPublic(modifiers);
  }

  public static void emitClassLookup(MethodEmitter me, String owner) {
    // Leaves a Class on the stack from a static no-argument call to the owner's __JR_CLASS__
    // method.
    me.visitMethodInsn(INVOKESTATIC, owner, "__JR_CLASS__", "()Ljava/lang/Class;");
  }

  public static void emitForName(MethodEmitter me, String name) {
    Label tryStart = new Label();
    Label handler = new Label();
    Label done = new Label();
    // The try-catch entry is registered before its labels are visited, as ASM requires; the range
    // runs from tryStart up to handler, covering the ldc, the forName call and the GOTO.
    me.visitTryCatchBlock(tryStart, handler, handler, "java/lang/ClassNotFoundException");
    me.visitLabel(tryStart);
    me.visitLdcInsn(name);
    me.visitMethodInsn(INVOKESTATIC, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;");
    me.visitJumpInsn(GOTO, done);
    // Handler stack: [cnfe]; NEW gives [cnfe, err]; DUP_X1 [err, cnfe, err]; SWAP [err, err,
    // cnfe]; getMessage [err, err, msg]; the constructor consumes err and msg, leaving [err] to
    // throw. On success the GOTO skips this with the Class on the stack.
    me.visitLabel(handler);
    me.visitTypeInsn(NEW, "java/lang/NoClassDefFoundError");
    me.visitInsn(DUP_X1);
    me.visitInsn(SWAP);
    me.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Throwable", "getMessage", "()Ljava/lang/String;");
    me.visitMethodInsn(INVOKESPECIAL, "java/lang/NoClassDefFoundError", "<init>", "(Ljava/lang/String;)V");
    me.visitInsn(ATHROW);
    me.visitLabel(done);
  }

  public static void emitIsActiveJump(MethodEmitter me, Label label) {
    // Jumps to label when isActive() returns true and falls through otherwise.
    me.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(AnnotationRuntime.class), "isActive", "()Z");
    me.visitJumpInsn(IFNE, label);
  }

  public static void emitIsAccessCheckActiveJump(MethodEmitter me, Label label) {
    // Opposite sense to emitIsActiveJump: jumps when isAccessCheckActive() returns false, so code
    // that follows runs only while the check is active.
    me.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(AnnotationRuntime.class), "isAccessCheckActive", "()Z");
    me.visitJumpInsn(IFEQ, label);
  }

  public static void emitFieldsInitializer(MethodEmitter me, String owner) {
    // Assumes an instance method, where local 0 holds this; the stack goes [this, holder] and
    // PUTFIELD consumes both, leaving it as it was.
    me.visitVarInsn(ALOAD, 0);
    me.visitTypeInsn(NEW, TypeDescriptor.getInternalName(StaticFieldsHolder.class));
    me.visitInsn(DUP);
    me.visitMethodInsn(INVOKESPECIAL, TypeDescriptor.getInternalName(StaticFieldsHolder.class), "<init>", "()V");
    me.visitFieldInsn(PUTFIELD, owner, "__JR_FIELDS__", fieldsDescriptor);
  }

  public static void emitFieldsInitializerAt(MethodEmitter me, String owner, int localIndex) {
    me.visitVarInsn(ALOAD, 0);
    me.visitTypeInsn(NEW, TypeDescriptor.getInternalName(StaticFieldsHolder.class));
    me.visitInsn(DUP);
    me.visitMethodInsn(INVOKESPECIAL, TypeDescriptor.getInternalName(StaticFieldsHolder.class), "<init>", "()V");
    // The extra copy is stored into localIndex, so the new holder is kept in that local as well as
    // in __JR_FIELDS__.
    me.visitInsn(DUP);
    me.visitVarInsn(ASTORE, localIndex);
    me.visitFieldInsn(PUTFIELD, owner, "__JR_FIELDS__", fieldsDescriptor);
  }

  public static void emitGetter(CodeBuilder cb, String fieldDesc) {
    // Sorts outside 1 to 10 emit no call at all.
    switch (TypeDescriptor.fromDescriptor(fieldDesc).getSort()) {
    case Type.BOOLEAN:
      cb.invoke(TypeDescriptor.fromClass(StaticFieldsHolder.class), MethodDescriptor.fromDeclaration("boolean getBoolean(String)"));
      break;
    case Type.CHAR:
      cb.invoke(TypeDescriptor.fromClass(StaticFieldsHolder.class), MethodDescriptor.fromDeclaration("char getChar(String)"));
      break;
    case Type.BYTE:
      cb.invoke(TypeDescriptor.fromClass(StaticFieldsHolder.class), MethodDescriptor.fromDeclaration("byte getByte(String)"));
      break;
    case Type.SHORT:
      cb.invoke(TypeDescriptor.fromClass(StaticFieldsHolder.class), MethodDescriptor.fromDeclaration("short getShort(String)"));
      break;
    case Type.INT:
      cb.invoke(TypeDescriptor.fromClass(StaticFieldsHolder.class), MethodDescriptor.fromDeclaration("int getInt(String)"));
      break;
    case Type.FLOAT:
      cb.invoke(TypeDescriptor.fromClass(StaticFieldsHolder.class), MethodDescriptor.fromDeclaration("float getFloat(String)"));
      break;
    case Type.LONG:
      cb.invoke(TypeDescriptor.fromClass(StaticFieldsHolder.class), MethodDescriptor.fromDeclaration("long getLong(String)"));
      break;
    case Type.DOUBLE:
      cb.invoke(TypeDescriptor.fromClass(StaticFieldsHolder.class), MethodDescriptor.fromDeclaration("double getDouble(String)"));
      break;
    // Arrays and objects share the Object-returning get, so a checkcast to the field's own type
    // follows; e.g. "[I" reads through get and is cast to int[].
    case Type.ARRAY:
    case Type.OBJECT:
      cb.invoke(TypeDescriptor.fromClass(StaticFieldsHolder.class), MethodDescriptor.fromDeclaration("Object get(String)"));
      cb.checkCast(TypeDescriptor.fromDescriptor(fieldDesc));
      break;
    }
  }

  public static void emitSetter(CodeBuilder cb, String fieldDesc) {
    // Primitives go to typed setters, and arrays and objects to set(String, Object), which needs
    // no cast because any reference fits its Object parameter.
    switch (TypeDescriptor.fromDescriptor(fieldDesc).getSort()) {
    case Type.BOOLEAN:
      cb.invoke(TypeDescriptor.fromClass(StaticFieldsHolder.class), MethodDescriptor.fromDeclaration("void setBoolean(String, boolean)"));
      break;
    case Type.CHAR:
      cb.invoke(TypeDescriptor.fromClass(StaticFieldsHolder.class), MethodDescriptor.fromDeclaration("void setChar(String, char)"));
      break;
    case Type.BYTE:
      cb.invoke(TypeDescriptor.fromClass(StaticFieldsHolder.class), MethodDescriptor.fromDeclaration("void setByte(String, byte)"));
      break;
    case Type.SHORT:
      cb.invoke(TypeDescriptor.fromClass(StaticFieldsHolder.class), MethodDescriptor.fromDeclaration("void setShort(String, short)"));
      break;
    case Type.INT:
      cb.invoke(TypeDescriptor.fromClass(StaticFieldsHolder.class), MethodDescriptor.fromDeclaration("void setInt(String, int)"));
      break;
    case Type.FLOAT:
      cb.invoke(TypeDescriptor.fromClass(StaticFieldsHolder.class), MethodDescriptor.fromDeclaration("void setFloat(String, float)"));
      break;
    case Type.LONG:
      cb.invoke(TypeDescriptor.fromClass(StaticFieldsHolder.class), MethodDescriptor.fromDeclaration("void setLong(String, long)"));
      break;
    case Type.DOUBLE:
      cb.invoke(TypeDescriptor.fromClass(StaticFieldsHolder.class), MethodDescriptor.fromDeclaration("void setDouble(String, double)"));
      break;
    case Type.ARRAY:
    case Type.OBJECT:
      cb.invoke(TypeDescriptor.fromClass(StaticFieldsHolder.class), MethodDescriptor.fromDeclaration("void set(String, Object)"));
      break;
    }
  }

  public static void emitRuntimeLoad(MethodEmitter me, ClassLoaderSource cls) {
    // Pushes the static REBEL_RUNTIME field of the class named by the source's locator name.
    me.visitFieldInsn(GETSTATIC, cls.getLocatorName(), "REBEL_RUNTIME", TypeDescriptor.getDescriptor(RebelRuntime.class));
  }

  public static void emitResultCast(CodeBuilder cb, String methodDesc) {
    // Unboxing is skipped only when Rebel is disabled, the unverifiable mode is loaded and the
    // return type is a plain object; array returns have sort ARRAY, not OBJECT, so they still pass
    // through unbox. A void return then pops the selector's result.
    if (RebelFeatures.isRebelEnabled() || !RebelFeatures.isUnverifiableLoaded() || TypeDescriptor.getReturnType(methodDesc).getSort() != Type.OBJECT) {
      cb.unbox(TypeDescriptor.getReturnType(methodDesc));
    }
    if (TypeDescriptor.getReturnType(methodDesc).getSort() == Type.VOID) {
      cb.pop();
    }
  }

  public static void emitSelectorCall(CodeBuilder cb, String ownerType, String methodName, String descriptor) {
    // The argument array is already on top, so the pushed index is swapped beneath it to match the
    // (int, Object[]) selector signature: [recv, args] becomes [recv, args, idx], then [recv, idx,
    // args].
    cb.push(ConstantFactory.methodIndex(methodName, descriptor));
    cb.swap();
    cb.visitMethodInsn(INVOKEINTERFACE, ownerType, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    emitResultCast(cb, descriptor);
  }

  public static void emitVirtualSelectorCall(CodeBuilder cb, String ownerType, String methodName, String descriptor) {
    cb.push(ConstantFactory.methodIndex(methodName, descriptor));
    cb.swap();
    cb.visitMethodInsn(INVOKEVIRTUAL, ownerType, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    emitResultCast(cb, descriptor);
  }

  public static void emitPackageSelectorCall(CodeBuilder cb, String ownerType, String methodName, String descriptor) {
    cb.push(ConstantFactory.methodIndex(methodName, descriptor));
    cb.swap();
    cb.visitMethodInsn(INVOKEVIRTUAL, ownerType, "__jr_package_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    emitResultCast(cb, descriptor);
  }

  public static void emitConstructorSelectorCall(CodeBuilder cb, String ownerType, String descriptor) {
    // With Rebel enabled the stack [obj, args] becomes [obj, null, idx, args] and an <init> taking
    // REBEL_CONSTRUCTOR_DESCRIPTOR is called; otherwise a per-owner named void selector receives
    // the index and array.
    if (RebelFeatures.isRebelEnabled()) {
      cb.visitInsn(ACONST_NULL);
      cb.swap();
      cb.push(ConstantFactory.methodIndex("<init>", descriptor));
      cb.swap();
      cb.visitMethodInsn(INVOKESPECIAL, ownerType, "<init>", REBEL_CONSTRUCTOR_DESCRIPTOR);
    } else {
      cb.push(ConstantFactory.methodIndex("<init>", descriptor));
      cb.swap();
      cb.visitMethodInsn(INVOKEVIRTUAL, ownerType, NameUtils.getConstructorSelectorName(ownerType), "(I[Ljava/lang/Object;)V");
    }
  }

  public static void emitStaticSelectorCall(CodeBuilder cb, String ownerType, String methodName, String descriptor) {
    cb.push(ConstantFactory.methodIndex(methodName, descriptor));
    cb.swap();
    cb.visitMethodInsn(INVOKESTATIC, ownerType, "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    emitResultCast(cb, descriptor);
  }

  public static void emitSpecialSelectorCall(CodeBuilder cb, String ownerType, String methodName, String descriptor) {
    cb.push(ConstantFactory.methodIndex(methodName, descriptor));
    cb.swap();
    cb.visitMethodInsn(INVOKEVIRTUAL, ownerType, NameUtils.getSpecialSelectorName(ownerType), "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    emitResultCast(cb, descriptor);
  }

  /**
   * Turns the arguments lying on the stack into an Object[]; the last argument is on top, so slots
   * are filled from the highest index down, and zero arguments emit pushType(null) instead of an
   * array.
   */
  public static void emitArgumentArray(CodeBuilder cb, String descriptor) {
    final TypeDescriptor[] types = TypeDescriptor.getArgumentTypes(descriptor);
    final int argsLength = types.length;
    if (argsLength == 0) {
      cb.pushType(null);
      return;
    }
    cb.push(argsLength);
    cb.newArray(TypeDescriptor.fromClass(Object.class));
    for (int i = 0; i < argsLength; i++) {
      // One-slot value: [a, arr] to [arr, a, arr] by dupX1, then [arr, arr, a] by swap.
      if (types[argsLength - i - 1].getSize() == 1) {
        cb.dupX1();
        cb.swap();
      } else {
        // Two-slot long or double: [a, arr] by dupX2 gives [arr, a, arr], by dupX2 again [arr,
        // arr, a, arr], and pop leaves [arr, arr, a].
        cb.dupX2();
        cb.dupX2();
        cb.pop();
      }
      cb.push(argsLength - i - 1);
      // Moves the pushed index beneath the value, giving [arr, arr, idx, a] so box and aastore
      // store it and leave one array copy. Example (IJ)V: the long is stored at index 1 first,
      // then the int at 0.
      if (types[argsLength - i - 1].getSize() == 1) {
        cb.swap();
      } else {
        cb.dupX2();
        cb.pop();
      }
      cb.box(types[argsLength - i - 1]);
      cb.arrayStore(TypeDescriptor.fromClass(Object.class));
    }
  }

  public static void emitArgumentArrayFromDescriptor(CodeBuilder cb, String descriptor) {
    emitArgumentArrayFromTypes(cb, TypeDescriptor.getArgumentTypes(descriptor));
  }

  /**
   * Reverse of emitArgumentArray: takes an Object[] from the stack and leaves its unboxed elements
   * in index order, with an empty list simply popping the array.
   */
  public static void emitArgumentArrayFromTypes(CodeBuilder cb, TypeDescriptor[] types) {
    final int argsLength = types.length;
    if (argsLength == 0) {
      cb.pop();
      return;
    }
    for (int i = 0; i < argsLength; i++) {
      cb.dup();
      cb.push(i);
      cb.arrayLoad(TypeDescriptor.fromClass(Object.class));
      cb.unbox(types[i]);
      if (types[i].getSize() == 1) {
        cb.swap();
      } else {
        // For a two-slot value, [arr, v] becomes [v, arr, v] by dup2X1 and pop2 leaves [v, arr],
        // keeping the array on top for the next element.
        cb.dup2X1();
        cb.pop2();
      }
    }
    cb.pop();
  }

  public static void emitLoadArgumentsAt(CodeBuilder cb, MethodEmitter me, String desc, int startAt) {
    storeArgumentsToLocals(cb, me, TypeDescriptor.getArgumentTypes(desc), startAt);
  }

  public static void storeArgumentsToLocals(CodeBuilder cb, MethodEmitter me, TypeDescriptor[] args, int startAt) {
    final int argsLength = args.length;
    if (argsLength == 0) {
      cb.pop();
      return;
    }
    // Slots advance by each type's size; e.g. (JLjava/lang/String;) from startAt 1 stores the long
    // in slots 1 and 2 and the String in slot 3, each with the store opcode derived from ISTORE
    // for that type.
    int cur = startAt;
    for (int i = 0; i < argsLength; i++) {
      cb.dup();
      cb.push(i);
      cb.arrayLoad(TypeDescriptor.fromClass(Object.class));
      cb.unbox(args[i]);
      me.visitVarInsn(args[i].getOpcode(ISTORE), cur);
      cur += args[i].getSize();
    }
    // Drops the array copy still on the stack once every element is stored.
    cb.pop();
  }

  public static Class defineRebelClassWithTransform(ClassLoader rcl, ClassLoader cl, String sourcePath, String className, byte[] bytes, ClassTransformerCallback transformer) {
    // Transforms as internal, so the writer is seeded from the input itself; rcl is the loader
    // given to the transform, while cl is the loader whose Rebel loader defines the result, with
    // no protection domain.
    byte[] newBytes = transformInternal(bytes, transformer, sourcePath, rcl, true);
    return defineInternalClass(cl, className, newBytes, null);
  }

  public static Class defineRebelClass(ClassLoader cl, String className, byte[] bytes, ProtectionDomain pd) {
    try {
      try {
        // A ClassFormatError dumps the offending bytes and is rethrown into the outer catch, so it
        // and every other Throwable leave through ClassNameUtils.rethrow; the throw of its result
        // ends the method for the compiler.
        return RebelClassLoaders.getRebelClassLoader(cl).defineRebelClass(className, bytes, pd);
      } catch (ClassFormatError cfe) {
        log.dump("all", bytes);
        throw cfe;
      }
    } catch (Throwable t) {
      throw ClassNameUtils.rethrow(t);
    }
  }

  public static Class defineInternalClass(ClassLoader cl, String className, byte[] bytes, ProtectionDomain pd) {
    try {
      try {
        return RebelClassLoaders.getRebelClassLoader(cl).defineInternalClass(className, bytes, pd);
      } catch (ClassFormatError cfe) {
        log.dump("all", bytes);
        throw cfe;
      }
    } catch (Throwable t) {
      throw ClassNameUtils.rethrow(t);
    }
  }

  public static byte[] transform(byte[] bytes, ClassTransformerCallback callback, String sourcePath, ClassLoader source) {
    return transformWithOriginal(bytes, null, callback, sourcePath, source);
  }
  
  public static byte[] transformWithOriginal(byte[] bytes, byte[] originalBytes, ClassTransformerCallback callback, String sourcePath, ClassLoader source) {
    // No original bytes are given here; while RebelFeatures.isActive() is true the transformed
    // reader doubles as the original.
    return transformWithOriginalInternal(bytes, originalBytes, callback, sourcePath, source, RebelFeatures.isActive());
  }

  private static byte[] transformInternal(byte[] bytes, ClassTransformerCallback callback, String sourcePath, ClassLoader source, boolean isInternalTransform) {
    return transformWithOriginalInternal(bytes, null, callback, sourcePath, source, isInternalTransform);
  }

  private static byte[] transformWithOriginalInternal(byte[] bytes, byte[] originalBytes, ClassTransformerCallback callback, String sourcePath, ClassLoader source, boolean isInternalTransform) {
    ClassReader transformedReader = readClassReader(bytes, sourcePath);
    ClassReader originalReader = null;
    // Explicit original bytes win; otherwise an internal transform reuses the input reader, and
    // any other call leaves the original null so the writer starts empty.
    if (originalBytes != null) {
      originalReader = readClassReader(originalBytes, sourcePath);
    } else if (isInternalTransform) {
      originalReader = transformedReader;
    }
    
    return transformReaders(source, transformedReader, originalReader, callback, org.objectweb.asm.ClassWriter.COMPUTE_MAXS, ClassReader.SKIP_FRAMES);
  }

  public static void acceptReader(byte[] classBytes, ClassTransformerCallback callback) {
    // The callback wraps no writer, so it only inspects the class; method bodies are skipped and
    // nothing is produced.
    new ClassReader(classBytes).accept(callback.wrap(null), ClassReader.SKIP_CODE);
  }

  public static void acceptReaderSkipFrames(byte[] classBytes, ClassTransformerCallback callback) {
    // Unlike acceptReader, method code is visited, but debug information and stack map frames are
    // not.
    new ClassReader(classBytes).accept(callback.wrap(null), ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
  }

  public static byte[] transformClassBytes(byte[] classBytes, ClassTransformerCallback callback) {
    ClassReader reader = new ClassReader(classBytes);
    // Writer flags of 0 compute neither max stack and locals nor frames, so the values the
    // callback chain passes through are written as given.
    ClassWriter writer = new ClassWriter(reader, 0);
    return acceptAndWrite(reader, writer, callback, 0);
  }

  public static byte[] transformClassBytesExpandFrames(byte[] classBytes, ClassTransformerCallback callback) {
    ClassReader reader = new ClassReader(classBytes);
    ClassWriter writer = new ClassWriter(reader, 0);
    return acceptAndWrite(reader, writer, callback, ClassReader.EXPAND_FRAMES);
  }

  public static byte[] transformWithFlags(ClassLoader source, byte[] classBytes, ClassTransformerCallback callback, boolean useOriginal, int writerFlags, int readerFlags) {
    final ClassReader reader = new ClassReader(classBytes);
    return transformReaders(source, reader, (useOriginal) ? reader : null, callback, writerFlags, readerFlags);
  }

  private static byte[] transformReaders(ClassLoader source, final ClassReader reader, final ClassReader originalReader, ClassTransformerCallback callback, int writerFlags, int readerFlags) {
    int majorVersion = readMajorVersion(reader);
    // Java 7+ classes on a Java 7+ JVM get the extra flags unless the unverifiable mode is loaded
    if (!RebelFeatures.isUnverifiableLoaded() && targetMajorVersion() >= V1_7 && isJava7Compatible(majorVersion)) {
      writerFlags |= org.objectweb.asm.ClassWriter.COMPUTE_FRAMES;
      readerFlags |= ClassReader.SKIP_FRAMES;
    }
    ClassWriter writer;
    // Only frame computation uses ClassWriterWithLoader, which receives the source loader; either
    // writer is seeded from the original reader when one is given.
    if ((writerFlags & org.objectweb.asm.ClassWriter.COMPUTE_FRAMES) != 0) {
      writer = (originalReader != null) ? new ClassWriterWithLoader(source, reader, originalReader, writerFlags) : new ClassWriterWithLoader(source, reader, writerFlags);
    } else {
      writer = (originalReader != null) ? new ClassWriter(originalReader, writerFlags) : new ClassWriter(writerFlags);
    }
    return acceptAndWrite(reader, writer, callback, readerFlags);
  }

  private static byte[] acceptAndWrite(ClassReader reader, ClassWriter writer, ClassTransformerCallback callback, int flags) {
    ClassVisitor visitor = writer;
    // When class checking is on, the checking visitor sits between the callback's chain and the
    // writer.
    if (FeatureFlags.isClassCheckEnabled()) {
      visitor = new CheckingClassVisitor(visitor, false);
    }
    reader.accept(callback.wrap(visitor), flags);
    try {
      return writer.toByteArray();
    } catch (RuntimeException e) {
      String message = e.getMessage();
      // Only these two exact messages, raised when writing the bytes, are rewrapped with the class
      // name; any other RuntimeException passes through unchanged.
      if ("Class file too large!".equals(message) || "Method code too large!".equals(message)) {
        throw new ClassTransformException(message + " for '" + reader.getClassName() + "'", e);
      }
      throw e;
    }
  }
  
  /**
   * Checks the specified class bytecode by reading it through a checking class visitor.
   * 
   * @param bytes - class bytecode to check.
   */
  public static void validateClassBytes(byte[] bytes) {
    // The writer's output is discarded; only exceptions raised by the checking visitor while
    // reading matter.
    ClassWriter writer = new ClassWriter(0);
    ClassVisitor visitor = new CheckingClassVisitor(writer, false);
    ClassReader reader = new ClassReader(bytes);
    reader.accept(visitor, 0);
  }

  /**
   * readInt(4) covers the minor and major versions together, minor in the high 16 bits and major
   * in the low ones; e.g. a Java 8 class with minor 0 reads as 52.
   */
  public static int readMajorVersion(ClassReader reader) {
    // The version follows the 4-byte magic number
    return reader.readInt(4);
  }

  public static byte[] copyClassBytes(byte[] bytes) {
    ClassReader reader = new ClassReader(bytes);
    // header is where the access flags start, so the copy holds the magic number, version and
    // constant pool but no fields, methods or attributes.
    byte[] copy = new byte[reader.header];
    System.arraycopy(bytes, 0, copy, 0, reader.header);
    return copy;
  }
  
  private static ClassReader readClassReader(byte[] bytes, String sourcePath) {
    try {
      return new ClassReader(bytes);
    } catch (RuntimeException e) {
      // Parse failures on non-empty bytes are rewrapped with the source path, or "?" when it is
      // null; null or empty input rethrows the original exception.
      if (bytes != null && bytes.length > 0) {
        throw new ClassTransformException(e.getMessage() + " for '" + (sourcePath != null ? sourcePath : "?") + "'", e);
      }
      throw e;
    }
  }

  /*
   * Returns true if the class version is below Java 7 or the class bytes do not contain a BootstrapMethods attribute.
   */
  public static boolean isSafeToTransform(int classVersion, byte[] sourceClassBytes) {
    // Classes older than Java 7 return true at once without scanning the bytes for the encoded
    // attribute name.
    return !isJava7Compatible(classVersion) || !AttributeScanner.contains(sourceClassBytes, ConstantPoolNames.encode("BootstrapMethods"));
  }

  public static void emitPremainCalledJump(MethodEmitter me, Label label) {
    // Jumps to label while AgentEntry.premain_called is false and falls through once it is true.
    me.visitFieldInsn(GETSTATIC, TypeDescriptor.getInternalName(AgentEntry.class), "premain_called", "Z");
    me.visitJumpInsn(IFEQ, label);
  }

}
