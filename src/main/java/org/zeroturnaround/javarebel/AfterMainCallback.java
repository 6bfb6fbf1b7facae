package org.zeroturnaround.javarebel;

/**
 * Run once, after the application's main method has been entered.
 */
public interface AfterMainCallback {
  void afterMainCalled();
}
