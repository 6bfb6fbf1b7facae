/*
 * Wraps each next visitor in a new MethodRecordingVisitor, so methods are buffered before they
 * reach it.
 */
package com.talnolio.javarebel.capability;

import com.talnolio.javarebel.ClassTransformerCallback;
import com.talnolio.javarebel.ClassVisitor;

final class MethodRecorderFactory implements ClassTransformerCallback
{

  public ClassVisitor wrap(final ClassVisitor next)
  {
    return new MethodRecordingVisitor(this, next);
  }

}
