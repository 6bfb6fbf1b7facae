/*
 * Builds two versions of class p/C with ASM-style visitor calls: the loaded version and a new one.
 * The new bytes go through HotSwapAdapter, which is given both versions' ClassStructure, and the
 * result is read back into a ClassNode for inspection. calls lists each method call as "opcode
 * owner.name" and fails the test if any field instruction is left.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** What a redefinition may not add or drop is mapped: fields to the holder, new methods to private ones, dropped ones to the superclass's. */
class HotSwapAdapterTest implements Opcodes {

  @Test
  void mapsAddedAndDroppedMembers() {
    // loaded: field a, methods m() and gone(); new: fields a and b, m() calls the new k(), gone() dropped
    ClassWriter v1 = new ClassWriter(0);
    v1.visit(V1_8, ACC_PUBLIC, "p/C", null, "java/lang/Object", null);
    v1.visitField(ACC_PRIVATE, "a", "I", null, null);
    method(v1, ACC_PUBLIC, "m", "()V");
    method(v1, ACC_PUBLIC, "gone", "()V");
    ClassWriter v2 = new ClassWriter(0);
    v2.visit(V1_8, ACC_PUBLIC, "p/C", null, "java/lang/Object", null);
    v2.visitField(ACC_PRIVATE, "a", "I", null, null);
    // The new version adds a long field b that the loaded class lacks.
    v2.visitField(ACC_PRIVATE, "b", "J", null, null);
    MethodVisitor m = v2.visitMethod(ACC_PUBLIC, "m", "()V", null, null);
    m.visitVarInsn(ALOAD, 0);
    // m now calls k, which exists only in the new version, and stores 7L into b.
    m.visitMethodInsn(INVOKEVIRTUAL, "p/C", "k", "()V", false);
    m.visitVarInsn(ALOAD, 0);
    m.visitLdcInsn(Long.valueOf(7));
    m.visitFieldInsn(PUTFIELD, "p/C", "b", "J");
    m.visitInsn(RETURN);
    m.visitMaxs(0, 0);
    method(v2, ACC_PUBLIC, "k", "()V");

    byte[] b1 = v1.toByteArray();
    byte[] b2 = v2.toByteArray();
    ClassWriter out = new ClassWriter(0);
    // Only the new bytes are visited; the adapter decides what to keep, map or drop by comparing
    // them with the loaded structure.
    new ClassReader(b2).accept(new HotSwapAdapter(out, ClassStructure.of(b1), ClassStructure.of(b2)), 0);
    ClassNode n = new ClassNode();
    new ClassReader(out.toByteArray()).accept(n, 0);

    // Only a, the field that both versions have, remains declared.
    assertEquals(1, n.fields.size());
    // The added k is kept, but its access changes from public to private final.
    assertEquals(ACC_PRIVATE | ACC_FINAL, find(n, "k").access);
    // gone stays public, and its body becomes a call to the superclass's gone through
    // invokespecial on java/lang/Object.
    assertTrue((find(n, "gone").access & ACC_PUBLIC) != 0);
    assertEquals(Arrays.asList(INVOKESPECIAL + " java/lang/Object.gone"), calls(find(n, "gone")));
    // In m, the call to k becomes an invokespecial, and the store into b becomes a call to the
    // fields initializer named by NameUtils followed by StaticFieldsHolder.setLong.
    assertEquals(Arrays.asList(INVOKESPECIAL + " p/C.k", INVOKEVIRTUAL + " p/C." + NameUtils.fieldsInitializerName("p/C"),
      INVOKEVIRTUAL + " com/talnolio/javarebel/StaticFieldsHolder.setLong"), calls(find(n, "m")));
  }

  private static List<String> calls(MethodNode m) {
    List<String> calls = new ArrayList<>();
    for (AbstractInsnNode i : m.instructions) {
      if (i instanceof MethodInsnNode) {
        calls.add(i.getOpcode() + " " + ((MethodInsnNode) i).owner + "." + ((MethodInsnNode) i).name);
      }
      // FieldInsnNode covers GETFIELD, PUTFIELD, GETSTATIC and PUTSTATIC, so this also checks that
      // every field access in the method was rewritten.
      assertFalse(i instanceof FieldInsnNode);
    }
    return calls;
  }

  /**
   * Adds a method whose body is only RETURN.
   */
  private static void method(ClassWriter cw, int access, String name, String desc) {
    MethodVisitor mv = cw.visitMethod(access, name, desc, null, null);
    mv.visitInsn(RETURN);
    mv.visitMaxs(0, 0);
  }

  /**
   * get throws when no method has the name, which fails the test.
   */
  private static MethodNode find(ClassNode n, String name) {
    return n.methods.stream().filter(m -> m.name.equals(name)).findFirst().get();
  }
}
