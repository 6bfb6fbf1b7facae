package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Static helpers that generated code calls, and the ones java.lang.reflect.Method calls as
 * ObjectMethodVisitor and ReflectionMethodTransformer rewrite it (methods of unmanaged classes get
 * the JDK's own answers).
 */
public class MethodHolder {

  /** The error for a selector id that nothing handles, naming the class, method and descriptor. */
  public static NoSuchMethodError resolveSelectorError(String className, int id) {
    return new NoSuchMethodError(className.replace('/', '.') + "." + ConstantFactory.nameOf(id) + ConstantFactory.descriptorOf(id));
  }

  public static String toString(Method m) {
    String header = m.getReturnType().getTypeName() + " " + m.getDeclaringClass().getTypeName() + "." + m.getName();
    return ClassMembersHelper.toString(m.getModifiers() & Modifier.methodModifiers(), m.isDefault(), header, m.getParameterTypes(), m.getExceptionTypes());
  }

  public static int hashCode(Method m) {
    return m.getDeclaringClass().getName().hashCode() ^ m.getName().hashCode();
  }

  public static boolean equals(Method m, Object o) {
    if (o instanceof Method) {
      Method other = (Method) o;
      return m.getDeclaringClass() == other.getDeclaringClass() && m.getName().equals(other.getName())
        && m.getReturnType() == other.getReturnType() && Arrays.equals(m.getParameterTypes(), other.getParameterTypes());
    }
    return false;
  }

  public static boolean isVersioned(Method m) {
    return ClassMembersHelper.versionedRow(m) != null;
  }

  public static Object invoke(Method m, Object target, Object[] args) throws Exception {
    return ClassMembersHelper.invoke(m, target, args);
  }

  public static int getModifiers(int modifiers, Method m) {
    return ModifierHelper.current(modifiers, m);
  }
}
