/*
 * Chains a LocalVariableSafetyVisitor, then a MainMethodDetector, in front of the next visitor for
 * each class.
 */
package com.talnolio.javarebel;

final class SafeMainMethodDetectorFactory implements ClassTransformerCallback {
  public ClassVisitor wrap(ClassVisitor next) {
    return new LocalVariableSafetyVisitor(new MainMethodDetector(next));
  }
}
