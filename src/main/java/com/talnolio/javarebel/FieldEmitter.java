package com.talnolio.javarebel;

import org.objectweb.asm.FieldVisitor;

/**
 * Receives the annotations and attributes of a field; forwards them to the next visitor.
 */
public class FieldEmitter extends FieldVisitor {

  public FieldEmitter(FieldVisitor next) {
    super(ClassVisitor.API, next);
  }

  static FieldEmitter of(FieldVisitor fv) {
    return fv == null || fv instanceof FieldEmitter ? (FieldEmitter) fv : new FieldEmitter(fv);
  }
}
