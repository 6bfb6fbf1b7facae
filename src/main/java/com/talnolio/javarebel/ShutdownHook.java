/*
 * JVM shutdown hook that logs and sets the static flag that disables every runtime.
 */
package com.talnolio.javarebel;

final class ShutdownHook
  extends Thread {

  public void run() {
    RebelRuntime.getLogger().info("JVM shutdown, disabling class reloading");
    RebelRuntime.setShutdown(true);
  }
}
