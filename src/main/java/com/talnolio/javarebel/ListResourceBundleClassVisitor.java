/*
 * Picks how a ListResourceBundle-style class is rewritten: ordinary methods get the reload check
 * at entry, and constructors get the attach call.
 */
package com.talnolio.javarebel;

public class ListResourceBundleClassVisitor extends ClassAdapter implements BytecodeTransformer {
  public ListResourceBundleClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodEmitter visitMethod(int access, String name, String desc, String signature,
                                   String[] exceptions) {
    MethodEmitter methodEmitter;

    methodEmitter = super.visitMethod(access, name, desc, signature, exceptions);
    // Only <init> and <clinit> start with <, so the static initializer matches neither branch and
    // stays unchanged.
    if (!name.startsWith("<")) {
      // All non-constructors require reload check
      methodEmitter = new ListBundleReloadAdapter(methodEmitter);
    } else if ("<init>".equals(name)) {
      // Constructor has to attach this instance to watchlist
      methodEmitter = new ListBundleAttachAdapter(methodEmitter);
    }
    return methodEmitter;
  }
}
