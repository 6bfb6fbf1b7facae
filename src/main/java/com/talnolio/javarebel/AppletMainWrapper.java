/*
 * Wraps the next class visitor in a MainMethodDetector each time a class is transformed.
 */
package com.talnolio.javarebel;

final class AppletMainWrapper implements ClassTransformerCallback {
  public ClassVisitor wrap(ClassVisitor cv) {
    return new MainMethodDetector(cv);
  }
}
