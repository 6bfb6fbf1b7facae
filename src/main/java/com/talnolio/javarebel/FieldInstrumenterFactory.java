package com.talnolio.javarebel;

/**
 * java.lang.reflect.Field: the given ClassMetadata is filled with the class's members, then
 * FieldClassAdapter rewrites it.
 */
final class FieldInstrumenterFactory implements ClassTransformerCallback {
  final ClassMetadata metadata;

  FieldInstrumenterFactory(ClassMetadata metadata) {
    this.metadata = metadata;
  }

  public ClassVisitor wrap(ClassVisitor next) {
    return new ClassVisitorAdapter(metadata, new FieldClassAdapter(next, metadata));
  }
}
