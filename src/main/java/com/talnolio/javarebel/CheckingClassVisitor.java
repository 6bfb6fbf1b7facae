package com.talnolio.javarebel;

import org.objectweb.asm.util.CheckClassAdapter;

/**
 * Checks that the class visited is well formed (and, with checkDataFlow, its code) before passing
 * it on; a fault throws an exception.
 */
public class CheckingClassVisitor extends ClassVisitor {

  public CheckingClassVisitor(ClassVisitor next, boolean checkDataFlow) {
    super(new CheckClassAdapter(next, checkDataFlow));
  }
}
