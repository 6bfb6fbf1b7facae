package com.talnolio.javarebel;

/**
 * Puts the visitors of a transformation in front of the next visitor of the chain.
 */
public interface ClassTransformerCallback {

  ClassVisitor wrap(ClassVisitor next);
}
