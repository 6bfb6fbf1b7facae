/*
 * Answers the calls that a rewritten java.lang.reflect.Constructor forwards here, each with the
 * constructor passed as an explicit argument. Annotation and exception lookups run between
 * AnnotationRuntime.enter and exit, with exit in a finally so it runs even when the lookup throws.
 * The accessors that take a value first, such as getDeclaringClass, return the value the JDK
 * computed unchanged, except getModifiers, which asks ModifierHelper.
 */
package com.talnolio.javarebel;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;

/**
 * Called from java.lang.reflect.Constructor as ConstructorClassAdapter rewrites it. Constructors
 * of unmanaged classes get the JDK's own answers.
 */
public class ConstructorHelper {

  public static String toString(Constructor c) {
    // Modifiers are masked to those legal on constructors, and the declaring class is printed in
    // its getTypeName form.
    return ClassMembersHelper.toString(c.getModifiers() & Modifier.constructorModifiers(), false, c.getDeclaringClass().getTypeName(), c.getParameterTypes(), c.getExceptionTypes());
  }

  public static int hashCode(Constructor c) {
    // All constructors of one class share this hash, which stays consistent with equals, since
    // equal constructors always have the same declaring class.
    return c.getDeclaringClass().getName().hashCode();
  }

  public static boolean equals(Constructor c, Object o) {
    if (o instanceof Constructor) {
      Constructor other = (Constructor) o;
      // Classes are compared by identity and parameter types element by element; modifiers and
      // exceptions are ignored.
      return c.getDeclaringClass() == other.getDeclaringClass() && Arrays.equals(c.getParameterTypes(), other.getParameterTypes());
    }
    return false;
  }

  /** A constructor of a managed class is used with the access the class declares. */
  public static void checkAndSetAccessibility(Constructor c) {
    ModifierHelper.checkAndSetAccessibility(c);
  }

  public static boolean isVersioned(Constructor c) {
    // A constructor counts as versioned only when ClassMembersHelper finds a row for it.
    return ClassMembersHelper.versionedRow(c) != null;
  }

  public static Object newInstance(Constructor c, Object[] args) throws Exception {
    // A null target is passed, as a constructor has no receiver.
    return ClassMembersHelper.invoke(c, null, args);
  }

  public static Annotation getAnnotation(Constructor c, Class annotationClass) {
    AnnotationRuntime.enter();
    try {
      return c.getAnnotation(annotationClass);
    } finally {
      AnnotationRuntime.exit();
    }
  }

  public static Annotation[] getDeclaredAnnotations(Constructor c) {
    AnnotationRuntime.enter();
    try {
      return c.getDeclaredAnnotations();
    } finally {
      AnnotationRuntime.exit();
    }
  }

  public static Annotation[][] getParameterAnnotations(Constructor c) {
    AnnotationRuntime.enter();
    try {
      return c.getParameterAnnotations();
    } finally {
      AnnotationRuntime.exit();
    }
  }

  public static Class[] getExceptionTypes(Constructor c) {
    AnnotationRuntime.enter();
    try {
      return c.getExceptionTypes();
    } finally {
      AnnotationRuntime.exit();
    }
  }

  public static Class getDeclaringClass(Class declaringClass, Constructor c) {
    return declaringClass;
  }

  public static int getModifiers(int modifiers, Constructor c) {
    // The JDK's modifiers go to ModifierHelper.current together with the constructor, and its
    // answer is returned.
    return ModifierHelper.current(modifiers, c);
  }

  public static Type[] getGenericParameterTypes(Type[] types, Constructor c) {
    return types;
  }

  public static TypeVariable[] getTypeParameters(TypeVariable[] params, Constructor c) {
    return params;
  }

  public static String getGenericSignature(String signature, Constructor c) {
    return signature;
  }
}
