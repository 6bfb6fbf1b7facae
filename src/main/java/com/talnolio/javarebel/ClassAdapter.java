package com.talnolio.javarebel;

/**
 * A class visitor that forwards everything to cv; subclasses override what they change.
 */
public class ClassAdapter extends ClassVisitor {
  protected ClassVisitor cv;

  public ClassAdapter(ClassVisitor cv) {
    super(cv);
    this.cv = cv;
  }
}
