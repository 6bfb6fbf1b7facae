package com.talnolio.javarebel;

/**
 * Both visitors in the chain share the one ClassMetadata given at construction.
 */
final class SyncedInstrumenterFactory implements ClassTransformerCallback {
  final ClassMetadata wrapped;
  SyncedInstrumenterFactory(ClassMetadata metadata) {
    wrapped = metadata;
  }
  
  public ClassVisitor wrap(ClassVisitor next) {
    return new ClassVisitorAdapter(wrapped, new ClassMetadataVisitor(next, wrapped));
  }
}
