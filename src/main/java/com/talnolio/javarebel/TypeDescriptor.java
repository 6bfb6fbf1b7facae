package com.talnolio.javarebel;

import org.objectweb.asm.Type;

/**
 * A Java type as the class file names it: descriptor, internal name, sort and size.
 */
public final class TypeDescriptor {
  final Type type;

  private TypeDescriptor(Type type) {
    this.type = type;
  }

  static TypeDescriptor[] of(Type[] types) {
    TypeDescriptor[] result = new TypeDescriptor[types.length];
    for (int i = 0; i < types.length; i++) {
      result[i] = new TypeDescriptor(types[i]);
    }
    return result;
  }

  public static String getInternalName(Class c) {
    return Type.getInternalName(c);
  }

  public static String getDescriptor(Class c) {
    return Type.getDescriptor(c);
  }

  public static TypeDescriptor fromClass(Class c) {
    return new TypeDescriptor(Type.getType(c));
  }

  public static TypeDescriptor fromDescriptor(String desc) {
    return new TypeDescriptor(Type.getType(desc));
  }

  public static TypeDescriptor getMethodType(String methodDesc) {
    return new TypeDescriptor(Type.getMethodType(methodDesc));
  }

  public static TypeDescriptor[] getArgumentTypes(String methodDesc) {
    return of(Type.getArgumentTypes(methodDesc));
  }

  public static TypeDescriptor getReturnType(String methodDesc) {
    return new TypeDescriptor(Type.getReturnType(methodDesc));
  }

  /** 0 void, 1 boolean, 2 char, 3 byte, 4 short, 5 int, 6 float, 7 long, 8 double, 9 array, 10 object. */
  public int getSort() {
    return type.getSort();
  }

  public int getSize() {
    return type.getSize();
  }

  /** The variant of a load, store or arithmetic opcode (given for int) for this type. */
  public int getOpcode(int opcode) {
    return type.getOpcode(opcode);
  }

  public String toString() {
    return type.toString();
  }
}
