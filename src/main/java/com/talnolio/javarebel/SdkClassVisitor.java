package com.talnolio.javarebel;

/**
 * The visitor SdkWrapperFactory puts in front of a chain; it passes the class on as it is.
 */
class SdkClassVisitor extends ClassVisitorAdapter2 {
  SdkClassVisitor(ClassVisitor next) {
    super(next);
  }
}
