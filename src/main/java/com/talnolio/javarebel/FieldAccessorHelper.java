/*
 * Gives replacement results for java.lang.reflect.Field operations. Identity, text and hash come
 * from the declaring class, name and type. Values of versioned fields are read and written through
 * a StaticFieldsHolder, found by reflectively calling a generated method on the declaring class.
 * Annotation lookups and the holder lookup run between AnnotationRuntime.enter() and exit().
 * Several hooks simply hand back what Field already had.
 */
package com.talnolio.javarebel;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

/**
 * Called from java.lang.reflect.Field as FieldClassAdapter and FieldAccessRewriter rewrite it. The
 * value of a versioned field (one a reload added) lives in the holder the agent gives each
 * instance and each class (see HotSwapAdapter). Fields of unmanaged classes get
 * the JDK's own answers.
 */
public class FieldAccessorHelper {

  public static String toString(Field f) {
    // A zero modifier set is left out together with its trailing space, e.g. "int a.A.n" instead
    // of "private static int a.A.n".
    int mod = f.getModifiers();
    return (mod == 0 ? "" : Modifier.toString(mod) + " ") + f.getType().getTypeName() + " " + f.getDeclaringClass().getTypeName() + "." + f.getName();
  }

  public static int hashCode(Field f) {
    // XOR of the declaring class's name hash and the field name's hash, so two Field objects for
    // the same field agree.
    return f.getDeclaringClass().getName().hashCode() ^ f.getName().hashCode();
  }

  public static boolean equals(Field f, Object o) {
    if (o instanceof Field) {
      Field other = (Field) o;
      // Classes and types are compared by identity, so a same-named field in a class from another
      // loader is not equal.
      return f.getDeclaringClass() == other.getDeclaringClass() && f.getName().equals(other.getName()) && f.getType() == other.getType();
    }
    return false;
  }

  public static void checkAndSetAccessibility(Field f, Object target) {
    ModifierHelper.checkAndSetAccessibility(f);
  }

  public static boolean isVersioned(Field f) {
    return ClassMembersHelper.versionedRow(f) != null;
  }

  public static Object getValue(Object target, Field f) {
    Object v = holder(target, f).get(f.getName());
    // A primitive field that was never set has no stored value and reads as its type's zero, e.g.
    // Integer 0 for an int field. A reference field gives null.
    return v != null || !f.getType().isPrimitive() ? v : defaultValue(org.objectweb.asm.Type.getType(f.getType()).getSort());
  }

  /** The value as the wrapper the caller unboxes, for the given ASM type sort. */
  public static Object getPrimitiveValue(Object target, Field f, int sort) {
    Object v = holder(target, f).get(f.getName());
    // The zero is picked by the caller's sort, not by the field's type.
    return v != null ? v : defaultValue(sort);
  }

  public static void setValue(Object target, Object value, Field f) {
    // Reference values must be instances of the field's type. Primitive fields accept any value
    // here, and null passes for either kind.
    if (value != null && !f.getType().isPrimitive() && !f.getType().isInstance(value)) {
      throw new IllegalArgumentException("Can not set " + f.getType().getName() + " field " + f.getDeclaringClass().getName() + "." + f.getName() + " to " + value.getClass().getName());
    }
    holder(target, f).set(f.getName(), value);
  }

  public static Annotation getAnnotation(Field f, Class annotationClass) {
    AnnotationRuntime.enter();
    try {
      return f.getAnnotation(annotationClass);
    } finally {
      AnnotationRuntime.exit();
    }
  }

  public static Annotation[] getDeclaredAnnotations(Field f) {
    AnnotationRuntime.enter();
    try {
      return f.getDeclaredAnnotations();
    } finally {
      AnnotationRuntime.exit();
    }
  }

  /** No signature of its own: Field keeps the one it has. */
  public static String getGenericSignature(Field f) {
    return null;
  }

  public static boolean isValidGenericSignature(String signature) {
    return signature != null;
  }

  public static Class getDeclaringClass(Class declaringClass, Field f) {
    return declaringClass;
  }

  public static int getModifiers(int modifiers, Field f) {
    return ModifierHelper.current(modifiers, f);
  }

  public static Type getGenericType(Type type, Field f) {
    return type;
  }

  /** The class's holder for a static field, the instance's (made on first use) otherwise. */
  private static StaticFieldsHolder holder(Object target, Field f) {
    Class c = f.getDeclaringClass();
    boolean isStatic = Modifier.isStatic(f.getModifiers());
    AnnotationRuntime.enter();
    try {
      // Static fields use a fixed method name. Instance fields use a name that NameUtils builds
      // from the internal class name, e.g. a.b.C becomes a/b/C first.
      Method m = c.getDeclaredMethod(isStatic ? "__JR_STATIC_FIELDS__" : NameUtils.fieldsInitializerName(c.getName().replace('.', '/')), new Class[0]);
      m.setAccessible(true);
      // For a static field the target is ignored and null is passed as the receiver.
      return (StaticFieldsHolder) m.invoke(isStatic ? null : target, new Object[0]);
    } catch (Exception e) {
      // Any reflective failure becomes an IllegalStateException with the cause attached, including
      // a class without the generated method.
      throw new IllegalStateException("No field holder in " + c.getName(), e);
    } finally {
      AnnotationRuntime.exit();
    }
  }

  /**
   * Sorts other than the eight primitives, such as OBJECT or ARRAY, give null.
   */
  private static Object defaultValue(int sort) {
    switch (sort) {
      case org.objectweb.asm.Type.BOOLEAN: return Boolean.FALSE;
      case org.objectweb.asm.Type.CHAR: return Character.valueOf((char) 0);
      case org.objectweb.asm.Type.BYTE: return Byte.valueOf((byte) 0);
      case org.objectweb.asm.Type.SHORT: return Short.valueOf((short) 0);
      case org.objectweb.asm.Type.INT: return Integer.valueOf(0);
      case org.objectweb.asm.Type.FLOAT: return Float.valueOf(0);
      case org.objectweb.asm.Type.LONG: return Long.valueOf(0);
      case org.objectweb.asm.Type.DOUBLE: return Double.valueOf(0);
      default: return null;
    }
  }
}
