/*
 * Tests that each capability probe gives the same answer as doing the same thing directly on this
 * JVM. Each test rebuilds the probe's condition by itself and asserts that the probe's answer is
 * equal to it.
 */
package com.talnolio.javarebel.capability;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talnolio.javarebel.FeatureFlags;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Each probe's answer against doing the same thing directly on this JVM. */
class CapabilityProbesTest {

  @Test
  void modifierProbeMatchesTheJvm() throws Exception {
    // Whether Class.getModifiers is a native method on this JVM.
    boolean nativeGetter = Modifier.isNative(Class.class.getDeclaredMethod("getModifiers").getModifiers());
    boolean field = false;
    for (Field f : Class.class.getDeclaredFields()) {
      field |= f.getName().equals("modifiers");
    }
    // Expected: the feature flag is on, and either the getter is native or Class has no field
    // named modifiers.
    assertEquals(FeatureFlags.isProcessModifiersEnabled() && (nativeGetter || !field), ModifierAccessChecker.isEnabled());
  }

  @Test
  void magicAccessorProbeMatchesTheJvm() {
    ClassWriter cw = new ClassWriter(0);
    // Class version 1.3 needs no stack map frames, so ClassWriter(0) can write this code without
    // computing any.
    cw.visit(Opcodes.V1_3, Opcodes.ACC_PUBLIC, "com/talnolio/javarebel/MagicProbe", null, "com/talnolio/javarebel/MagicAccessorBase", null);
    MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
    // A direct static call to a private method of another class; it runs only if the JVM lets
    // MagicAccessorBase subclasses skip access checks.
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.class.getName().replace('.', '/'), "privateMethod", "()V", false);
    mv.visitInsn(Opcodes.RETURN);
    mv.visitMaxs(1, 1);
    byte[] bytes = cw.toByteArray();
    // The parent cannot find MagicProbe, so findClass defines it from the generated bytes.
    ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
      protected Class<?> findClass(String name) {
        return defineClass(name, bytes, 0, bytes.length);
      }
    };
    try {
      // Any failure, such as an access error, is swallowed, and Type.calls stays 0.
      loader.loadClass("com.talnolio.javarebel.MagicProbe").getConstructor().newInstance();
    } catch (Throwable notUsable) {
    }
    // The probe must report the accessor usable exactly when privateMethod actually ran.
    assertEquals(Type.calls > 0, MagicAccessorTest.isMagicAccessorUsable());
  }

  static class Type {
    static int calls;

    private static void privateMethod() {
      calls++;
    }
  }
}
