package com.talnolio.javarebel;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;

/**
 * Class.getModifiers as ModifiersRewriter rewrites its calls: a managed class reports the
 * modifiers its class file declares (the agent changes the JVM's flags), once the boot classes are
 * redefined. Other classes keep the JDK's answer.
 */
public class ArrayElementHolder {
  private static volatile boolean redefined;

  public static void initializeAfterRedefinition() {
    redefined = true;
  }

  public static int getModifiers(Class c) {
    int modifiers = c.getModifiers();
    if (!redefined || c.getClassLoader() == null || c.isArray() || c.getDeclaringClass() != null || !ClassMembersHelper.isManaged(c)) {
      return modifiers;
    }
    ClassReader reader = SerialHelper.classReader(c);
    return reader == null ? modifiers : reader.getAccess() & 0xFFFF & ~Opcodes.ACC_SUPER;
  }
}
