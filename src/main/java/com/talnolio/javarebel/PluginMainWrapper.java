package com.talnolio.javarebel;

/**
 * sun.plugin2.main.client.PluginMain: like AppletMainWrapper, a MainMethodDetector goes ahead of
 * the given visitor.
 */
final class PluginMainWrapper implements ClassTransformerCallback {
  public ClassVisitor wrap(ClassVisitor next) {
    return new MainMethodDetector(next);
  }
}
