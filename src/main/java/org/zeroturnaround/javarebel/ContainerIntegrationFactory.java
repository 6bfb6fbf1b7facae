package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.ContainerInfo;

public class ContainerIntegrationFactory {
  private static final ContainerIntegration instance = new ContainerInfo();

  public static ContainerIntegration getInstance() {
    return instance;
  }
}
