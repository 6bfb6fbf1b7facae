package com.talnolio.javarebel;

import org.objectweb.asm.commons.Method;

/**
 * A method name with its descriptor.
 */
public class MethodDescriptor {
  final Method method;

  public MethodDescriptor(String name, String desc) {
    this(new Method(name, desc));
  }

  private MethodDescriptor(Method method) {
    this.method = method;
  }

  /** From a Java declaration such as "void set(String, Object)"; unqualified names are in java.lang. */
  public static MethodDescriptor fromDeclaration(String declaration) {
    return new MethodDescriptor(Method.getMethod(declaration));
  }

  public String getName() {
    return method.getName();
  }

  public String getDescriptor() {
    return method.getDescriptor();
  }
}
