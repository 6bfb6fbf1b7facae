/*
 * Reports the agent version and the JVM start time, both read directly from NativeFlags.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.NativeFlags;

public class RuntimeIntegrationImpl implements RuntimeIntegration
{

  public String getVersion()
  {
    return NativeFlags.getVersion();
  }
  
  public long getJvmStarted()
  {
    return NativeFlags.getJvmStarted();
  }
}
