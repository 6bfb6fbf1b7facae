package com.talnolio.javarebel;

/**
 * Same chain as ReflectionFactoryWrapper; both pass true to ModifierRewritingClassAdapter.
 */
final class MemberAccessWrapper implements ClassTransformerCallback {
  public BytecodeVisitor wrap(BytecodeVisitor next) {
      return new ModifierRewritingClassAdapter(next, true);
  }
}
