package com.talnolio.javarebel;

/**
 * java.lang.invoke.LambdaMetafactory: a LambdaClassVisitor goes ahead of the given visitor.
 */
final class LambdaMetafactoryWrapper implements ClassTransformerCallback {
  public ClassVisitor wrap(ClassVisitor next) {
    return new LambdaClassVisitor(next);
  }
}
