package com.talnolio.javarebel;

/**
 * A class visitor that forwards everything to cv; subclasses override what they change.
 */
public class ClassVisitorAdapter2 extends ClassVisitor {
  protected ClassVisitor cv;

  public ClassVisitorAdapter2(ClassVisitor cv) {
    super(cv);
    this.cv = cv;
  }
}
