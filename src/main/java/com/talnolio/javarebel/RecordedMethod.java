package com.talnolio.javarebel;

import org.objectweb.asm.tree.MethodNode;

/**
 * Records a visited method so that it can be replayed later into another class visitor.
 */
public class RecordedMethod extends MethodEmitter {

  public RecordedMethod(int access, String name, String desc, String signature, String[] exceptions) {
    super(new MethodNode(ClassVisitor.API, access, name, desc, signature, exceptions));
  }

  public void accept(ClassVisitor cv) {
    ((MethodNode) mv).accept(cv);
  }
}
