/*
 * Reports the runtime's version string and when the JVM started.
 */
package com.talnolio.javarebel.internalsdk;

public interface RuntimeIntegration {
  String getVersion();
  long getJvmStarted();
}
