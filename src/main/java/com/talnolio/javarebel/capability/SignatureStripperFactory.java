package com.talnolio.javarebel.capability;

import com.talnolio.javarebel.ClassTransformerCallback;
import com.talnolio.javarebel.ClassVisitor;

/**
 * Wraps class visitors so that the constant values of visited fields are dropped.
 */
final class SignatureStripperFactory implements ClassTransformerCallback
{

  /**
   * Each call creates a new visitor that forwards to next and drops the constant values of fields.
   */
  public ClassVisitor wrap(final ClassVisitor next)
  {
    return new SignatureStripperVisitor(this, next);
  }

}
