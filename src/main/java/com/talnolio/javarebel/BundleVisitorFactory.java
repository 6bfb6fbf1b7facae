package com.talnolio.javarebel;

/**
 * Puts one of the resource bundle visitors in front of the next visitor.
 */
class BundleVisitorFactory implements ClassTransformerCallback {
  static final int RESOURCE_BUNDLE = 0;
  static final int PROPERTY_BUNDLE = 1;
  static final int LIST_BUNDLE = 2;

  private final int kind;

  BundleVisitorFactory(int kind) {
    this.kind = kind;
  }

  public ClassVisitor wrap(ClassVisitor next) {
    switch (kind) {
      case PROPERTY_BUNDLE:
        return new PropertyResourceBundleClassVisitor(next);
      case LIST_BUNDLE:
        return new ListResourceBundleClassVisitor(next);
      default:
        return new ResourceBundleClassVisitor(next);
    }
  }
}
