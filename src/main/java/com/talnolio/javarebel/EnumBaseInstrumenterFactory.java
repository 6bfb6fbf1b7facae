package com.talnolio.javarebel;

/**
 * EnumBase is redefined at startup through the visitor chain as it is; nothing beside it shows a
 * change to make.
 */
final class EnumBaseInstrumenterFactory implements ClassTransformerCallback {
  public ClassVisitor wrap(ClassVisitor next) {
    return next;
  }
}
