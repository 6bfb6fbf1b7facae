/*
 * Chains a LocalVariableSafetyVisitor, then a one-argument ModifierRewritingClassAdapter, in front
 * of the next visitor.
 */
package com.talnolio.javarebel;

final class SafeModifierRewritingFactory implements ClassTransformerCallback {
  public ClassVisitor wrap(ClassVisitor next) {
    return new LocalVariableSafetyVisitor(new ModifierRewritingClassAdapter(next));
  }
}
