/*
 * Supplies a transform callback that puts an AccessibleObjectVisitor in front of the next class
 * visitor.
 */
package com.talnolio.javarebel;

final class AccessibleObjectWrapper implements ClassTransformerCallback {
  public ClassVisitor wrap(ClassVisitor next) {
    return new AccessibleObjectVisitor(next);
  }
}
