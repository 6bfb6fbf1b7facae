package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

/**
 * Gives a method as its reloaded version declares it: an instance method of className becomes
 * static with the instance as first argument.
 */
final class MethodAnnotator {

  private MethodAnnotator() {
  }

  static MethodInfo annotate(String className, MethodInfo m) {
    if (Modifier.isStatic(m.getAccess())) {
      return m;
    }
    String desc = "(L" + className + ";" + m.getDescriptor().substring(1);
    return new MethodInfo(m.getAccess() | Modifier.STATIC, m.getName(), desc, m.getSignature(), m.getExceptions());
  }
}
