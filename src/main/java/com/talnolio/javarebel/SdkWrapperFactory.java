/*
 * Wraps the next visitor in an SdkClassVisitor for each class, and keeps the SDKIntegrationImpl it
 * was built with in a field.
 */
package com.talnolio.javarebel;

class SdkWrapperFactory implements ClassTransformerCallback {
  final SDKIntegrationImpl sdkIntegration;
  SdkWrapperFactory(SDKIntegrationImpl sdkIntegration) {
    this.sdkIntegration = sdkIntegration;
  }

  public ClassVisitor wrap(ClassVisitor next) {
    return new SdkClassVisitor(next);
  }
}
