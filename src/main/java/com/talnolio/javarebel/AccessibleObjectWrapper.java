package com.talnolio.javarebel;

/**
 * Stateless; it puts an AccessibleObjectVisitor in front of the given visitor.
 */
final class AccessibleObjectWrapper implements ClassTransformerCallback {
  public BytecodeVisitor wrap(BytecodeVisitor next) {
    return new AccessibleObjectVisitor(next);
  }
}
