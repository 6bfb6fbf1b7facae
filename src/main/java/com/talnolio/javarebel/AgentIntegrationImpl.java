/*
 * Reports the agent jar path taken from ClassNameUtils, says public class bytes are not cached,
 * and returns null for any class name asked.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.AgentIntegration;

public class AgentIntegrationImpl implements AgentIntegration {

  public File getAgentFile() {
    return ClassNameUtils.getRebelJarPath();
    
  }

  public boolean arePublicClassBytesCached() {
    return false;
  }

  public byte[] getPublicClassBytes(String pClassName) {
    return null;
  }

}
