package com.talnolio.javarebel;

/**
 * Decides for a ClassProxyBuilder where the class's own members and its original static
 * initializer are written, and whether a generated member may be emitted.
 */
public interface ProxyDelegate {

  boolean shouldEmit(String name, String desc);

  MethodEmitter createMethodVisitor(int access, String name, String desc, String signature, String[] exceptions);

  MethodEmitter createMethod(int originalAccess, int expectedAccess, String name, String desc, String signature, String[] exceptions);

  MethodEmitter createClinit(int access, String name, String desc, String signature, String[] exceptions);

  void addField(int access, String name, String desc);

  /** The class has no static initializer of its own. */
  void finish();

  /** Every generated member has been written. */
  void close();
}
