package com.talnolio.javarebel;

/**
 * The visitor SdkWrapperFactory puts in front of a chain; it passes the class on as it is.
 */
class SdkClassVisitor extends ClassAdapter {
  SdkClassVisitor(ClassVisitor next) {
    super(next);
  }
}
