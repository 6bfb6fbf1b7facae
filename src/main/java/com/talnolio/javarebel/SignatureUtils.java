package com.talnolio.javarebel;

import org.objectweb.asm.Type;

/**
 * Method descriptors: adding an argument, resolving argument types to classes.
 */
public final class SignatureUtils {

  private SignatureUtils() {
  }

  public static String withFirstArg(TypeDescriptor arg, String methodDesc) {
    return "(" + arg.type.getDescriptor() + methodDesc.substring(1);
  }

  /** The argument classes of the method type, loaded (not initialized) through loader. */
  public static Class[] toParameterClasses(TypeDescriptor methodType, ClassLoader loader) throws ClassNotFoundException {
    Type[] args = methodType.type.getArgumentTypes();
    Class[] result = new Class[args.length];
    for (int i = 0; i < args.length; i++) {
      result[i] = toClass(args[i], loader);
    }
    return result;
  }

  private static Class toClass(Type t, ClassLoader loader) throws ClassNotFoundException {
    switch (t.getSort()) {
    case Type.BOOLEAN: return boolean.class;
    case Type.CHAR: return char.class;
    case Type.BYTE: return byte.class;
    case Type.SHORT: return short.class;
    case Type.INT: return int.class;
    case Type.FLOAT: return float.class;
    case Type.LONG: return long.class;
    case Type.DOUBLE: return double.class;
    case Type.ARRAY: return Class.forName(t.getDescriptor().replace('/', '.'), false, loader);
    default: return Class.forName(t.getClassName(), false, loader);
    }
  }
}
