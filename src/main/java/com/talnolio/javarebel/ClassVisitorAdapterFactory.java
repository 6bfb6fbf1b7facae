package com.talnolio.javarebel;

/**
 * Every chain it builds shares the one ClassMetadata passed in.
 */
final class ClassVisitorAdapterFactory implements ClassTransformerCallback {
  final ClassMetadata factoryTarget;
  ClassVisitorAdapterFactory(ClassMetadata cm) {
    factoryTarget = cm;
  }
  public ClassVisitor wrap(ClassVisitor cv) {
  return new ClassVisitorAdapter(factoryTarget, cv);
}
}
