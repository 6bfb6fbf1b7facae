/*
 * Wraps the next visitor in a ModifierRewritingClassAdapter with its second argument set to true.
 */
package com.talnolio.javarebel;

final class MemberAccessWrapper implements ClassTransformerCallback {
  public ClassVisitor wrap(ClassVisitor next) {
      return new ModifierRewritingClassAdapter(next, true);
  }
}
