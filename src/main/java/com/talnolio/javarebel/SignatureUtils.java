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
      result[i] = ClassMembersHelper.toClass(args[i], loader);
    }
    return result;
  }

}
