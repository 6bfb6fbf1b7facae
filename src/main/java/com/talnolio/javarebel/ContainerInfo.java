/*
 * Exposes details of the launched main method and of the container through ContainerIntegration.
 * The main-call fields are static and volatile, so a value written by any code is shared by all
 * instances and seen by every thread. Name and version belong to each instance and stay null until
 * setContainerInfo is called.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ContainerIntegration;

public class ContainerInfo implements ContainerIntegration {

  public static volatile boolean mainCalled = false;

  public static volatile String mainJar = null;

  public static volatile String mainClass = null;

  public static volatile String[] mainMethodArgs = null;

  private volatile String name = null;
  private volatile String version = null;

  public boolean isMainCalled() {
    return mainCalled;
  }

  public String getMainJar() {
    return mainJar;
  }

  public String getMainClass() {
    return mainClass;
  }

  public String[] getMainMethodArgs() {
    return mainMethodArgs;
  }

  public void setContainerInfo(String name, String version) {
    this.name = name;
    this.version = version;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }
}
