/*
 * Gives the agent's file and the public bytes of a class by name, with a flag for whether those
 * bytes are cached.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface AgentIntegration {
  File getAgentFile();
  boolean arePublicClassBytesCached();
  byte[] getPublicClassBytes(String className);
}
