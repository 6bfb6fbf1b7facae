package com.talnolio.javarebel;

/**
 * java.lang.reflect.Method: the given ClassMetadata is filled with the class's members, then
 * ObjectMethodVisitor rewrites it.
 */
final class MethodInstrumenterFactory implements ClassTransformerCallback {
  final ClassMetadata metadata;

  MethodInstrumenterFactory(ClassMetadata metadata) {
    this.metadata = metadata;
  }

  public ClassVisitor wrap(ClassVisitor next) {
    return new ClassVisitorAdapter(metadata, new ObjectMethodVisitor(next, metadata));
  }
}
