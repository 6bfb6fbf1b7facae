package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.AgentIntegrationImpl;

public class AgentIntegrationFactory {
  private static final AgentIntegration instance = new AgentIntegrationImpl();

  public static AgentIntegration getInstance() {
    return instance;
  }
}
