/*
 * Builds a ClassVisitorAdapter for each transformed class, and every adapter gets the same
 * ClassMetadata that was passed to the constructor.
 */
package com.talnolio.javarebel;

final class ClassVisitorAdapterFactory implements ClassTransformerCallback {
  final ClassMetadata metadata;
  ClassVisitorAdapterFactory(ClassMetadata metadata) {
    this.metadata = metadata;
  }
  public ClassVisitor wrap(ClassVisitor cv) {
  return new ClassVisitorAdapter(metadata, cv);
}
}
