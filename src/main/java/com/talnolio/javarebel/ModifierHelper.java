package com.talnolio.javarebel;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;

/**
 * The modifiers of Field and Constructor objects as the class declares them (the agent changes the
 * JVM's flags of managed classes). Where the object's own modifiers field is rewritten
 * (ConstructorMethodAdapter, FieldAccessRewriter), UPDATED marks a value already computed and
 * getRealModifiers strips the mark.
 */
public class ModifierHelper {
  static final int UPDATED = 0x40000000;

  public static boolean modifersNeedUpdate(int modifiers) {
    return (modifiers & UPDATED) == 0;
  }

  public static int getRebelModifiers(int modifiers, Constructor c) {
    return current(modifiers, c) | UPDATED;
  }

  public static int getRebelModifiers(int modifiers, Field f) {
    return current(modifiers, f) | UPDATED;
  }

  public static int getRealModifiers(int modifiers) {
    return modifiers & ~UPDATED;
  }

  /** The declared modifiers of a member of a managed class, else the given ones. */
  static int current(int modifiers, Member m) {
    Integer access = ClassMembersHelper.declaredAccess(m);
    return access == null ? modifiers : access.intValue();
  }

  /** A member of a managed class is used with the access the class declares. */
  static void checkAndSetAccessibility(AccessibleObject o) {
    Member m = (Member) o;
    if (ClassMembersHelper.declaredAccess(m) != null && !o.isAccessible()) {
      AnnotationRuntime.enter();
      try {
        o.setAccessible(true);
      } finally {
        AnnotationRuntime.exit();
      }
    }
  }
}
