/*
 * Builds, for each class, a ClassVisitorAdapter that feeds a ClassMetadataVisitor ahead of the
 * next visitor. Both visitors get the same ClassMetadata, so what one records is visible to the
 * other.
 */
package com.talnolio.javarebel;

final class SyncedInstrumenterFactory implements ClassTransformerCallback {
  final ClassMetadata metadata;
  SyncedInstrumenterFactory(ClassMetadata metadata) {
    this.metadata = metadata;
  }
  
  public ClassVisitor wrap(ClassVisitor next) {
    return new ClassVisitorAdapter(metadata, new ClassMetadataVisitor(next, metadata));
  }
}
