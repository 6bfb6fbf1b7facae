package com.talnolio.javarebel;

/**
 * java.lang.reflect.Constructor: the given ClassMetadata is filled with the class's members, then
 * ConstructorClassAdapter rewrites it.
 */
final class ConstructorInstrumenterFactory implements ClassTransformerCallback {
  final ClassMetadata metadata;

  ConstructorInstrumenterFactory(ClassMetadata metadata) {
    this.metadata = metadata;
  }

  public ClassVisitor wrap(ClassVisitor next) {
    return new ClassVisitorAdapter(metadata, new ConstructorClassAdapter(next, metadata));
  }
}
