package org.zeroturnaround.javarebel;

/**
 * How the application was started, and the container it runs in.
 */
public interface ContainerIntegration {
  boolean isMainCalled();
  String getMainJar();
  String getMainClass();
  String[] getMainMethodArgs();
  void setContainerInfo(String name, String version);
  String getName();
  String getVersion();
}
